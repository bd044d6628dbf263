/*
 * Audio behaviour that varies by device, obtained through AudioConfiguration.get(). It covers
 * record buffer sizing, speakerphone and timing flags, echo canceller tail and playback delay
 * range, in-call mode, VoIP with GSM, Bluetooth availability and Speex support.
 */
package org.lansavel.voip.media.config;

public interface IAudioConfigurationParams {

    /**
     * Should we increase audio record buffer size?
     */
    public boolean getIncreaseAudioRecordBufferSize();

    public boolean supportsSetSpeakerphoneOn();

    public boolean useRecordingTimingCompensation();

    public int getEchoCancellerTailLength();

    public int getEchoCancellerPlaybackDelayMin();

    public int getEchoCancellerPlaybackDelayMax();

    public boolean getUseInCallMode();

    public boolean getSupportVoIPnGSM();

    public boolean isBluetoothAvailable();

    public boolean isBluetoothSupported();
    
    public boolean isSpeexSupported();
}
