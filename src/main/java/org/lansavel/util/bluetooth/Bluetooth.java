package org.lansavel.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/**
 * Call audio over a Bluetooth headset, through the audio manager's SCO link.
 */
public class Bluetooth {

	private static AudioManager audio(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Whether the phone can carry call audio over Bluetooth.
	 */
	public static boolean isSupported(Context context) {
		return audio(context).isBluetoothScoAvailableOffCall();
	}

	/**
	 * Whether a headset is connected that can take the call audio now.
	 */
	public static boolean isAvailable(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return isSupported(context) && adapter != null && adapter.isEnabled()
				&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * Moves the call audio to the headset, or back.
	 */
	public static void enable(boolean on, Context context) {
		AudioManager am = audio(context);
		if (on) {
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		} else {
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
	}
}
