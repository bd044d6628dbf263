/*
 * Audio parameters selected for HTC_DESIRE_HD; its single override returns false, like the
 * defaults.
 */
package org.lansavel.voip.media.config;

public class HtcHDAudioConfigurationParams extends DefaultAudioConfigurationParams {

	@Override
	public boolean getSupportVoIPnGSM() {
		return false;
	}
}
