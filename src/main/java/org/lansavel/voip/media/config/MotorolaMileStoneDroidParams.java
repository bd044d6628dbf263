/*
 * Audio parameters for MOTOROLA_MILESTONE_DROID. They enlarge the record buffer, enable recording
 * timing compensation, disable setSpeakerphoneOn and widen the echo canceller delay range from
 * 100–500 to 400–800.
 */
package org.lansavel.voip.media.config;

public class MotorolaMileStoneDroidParams extends DefaultAudioConfigurationParams {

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
