/*
 * Audio parameters selected for HTC_HERO: in-call mode on, Speex reported unsupported.
 */
package org.lansavel.voip.media.config;

public class HtcHeroAudioConfigurationParams extends DefaultAudioConfigurationParams {

    public boolean getUseInCallMode() {
	return true;
    }

    public boolean isSpeexSupported() {
	return false;
    }

}
