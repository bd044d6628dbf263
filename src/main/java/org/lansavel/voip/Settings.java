/*
 * Mic gain is 1.0 when Receiver.headset is positive, else 0.25; ear gain is fixed at 0.25.
 */
package org.lansavel.voip;

public class Settings {
	public static float getMicGain() {
		return Receiver.headset > 0 ? 1.0f : 0.25f;
	}

	public static float getEarGain() {
		return 0.25f;
	}
}
