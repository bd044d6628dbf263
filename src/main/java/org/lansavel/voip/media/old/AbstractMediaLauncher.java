package org.lansavel.voip.media.old;

/*
 * Common interface through which the media management module accesses
 * the various Media Stack implementations.
 */
public interface AbstractMediaLauncher {
	public boolean stopMedia(boolean keepPlaying);
	public void closeMedia(boolean keepPlaying);
	/**
	 * Parameter is typed as Object, so the interface enforces no type; each implementation decides
	 * which concrete dialog type it accepts.
	 */
	public void registerForIncomingRtp(Object rtpDialog);
	public void unregisterForIncomingRtp();
	public int getCallId();
	public int getRemoteAudioPort();
	public void sendDTMF(char digit);
	public boolean mute();
	public boolean speaker(boolean flag); // return the current audio rendering mode
	public boolean holdMedia();
	public boolean unHoldMedia();
	public boolean getSpeakerOn();
	/**
	 * Returned as Object, so callers must cast to whatever type the implementation supplies.
	 */
	public Object getEchoCancellerObject();
	public void switchToInCallMode();
	public void registerForEchoCanceller(Object echoCanc);
	public boolean startMedia();
	public void adjustAudioLevel(boolean plus);
	public boolean isIncomingMode();
	public Object getAudioRecordingSourceObj();
	public Object getAdaptiveNoiseGate();
}
