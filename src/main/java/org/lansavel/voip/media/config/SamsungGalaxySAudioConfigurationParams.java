/*
 * Audio parameters for SAMSUNG_GALAXY_S_LINE, with the same overrides as the Motorola class:
 * bigger record buffer, timing compensation, no setSpeakerphoneOn, and echo delays of 400–800.
 */
package org.lansavel.voip.media.config;

public class SamsungGalaxySAudioConfigurationParams extends DefaultAudioConfigurationParams {

    public boolean getIncreaseAudioRecordBufferSize() {
	return true;
    }

    public boolean supportsSetSpeakerphoneOn() {
	return false;
    }

    public boolean useRecordingTimingCompensation() {
	return true;
    }

    public int getEchoCancellerPlaybackDelayMin() {
	return 400;
    }

    public int getEchoCancellerPlaybackDelayMax() {
	return 800;
    }

    public boolean getSupportVoIPnGSM() {
	return false;
    }

}
