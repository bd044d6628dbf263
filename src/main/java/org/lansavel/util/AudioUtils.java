package org.lansavel.util;

/**
 * Timing of audio frames.
 */
public class AudioUtils {

	/**
	 * The time in milliseconds that samples take at the given sampling rate.
	 */
	public static int getFrameTime(int samples, int samplingRate) {
		return (int) (samples * 1000L / samplingRate);
	}

	/**
	 * How many frames of samplesPerFrame samples fill the given time in milliseconds.
	 */
	public static int getFramesCount(int millis, int samplesPerFrame, int samplingRate) {
		return (int) (millis * (long) samplingRate / (1000L * samplesPerFrame));
	}
}
