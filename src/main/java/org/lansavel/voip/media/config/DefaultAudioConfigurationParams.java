/*
 * Baseline audio parameters returned for unrecognised devices and inherited by device-specific
 * subclasses, which override single values. The Bluetooth checks consult wired headset and dock
 * state from Receiver before asking the Bluetooth helper.
 */
package org.lansavel.voip.media.config;

import android.os.Build;

import org.lansavel.util.bluetooth.Bluetooth;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.Receiver;

public class DefaultAudioConfigurationParams implements IAudioConfigurationParams {

    public boolean getIncreaseAudioRecordBufferSize() {
	return false;
    }

    public boolean supportsSetSpeakerphoneOn() {
	return true;
    }

    public boolean useRecordingTimingCompensation() {
	return false;
    }

    public int getEchoCancellerTailLength() {
	return 2060;
    }

    public int getEchoCancellerPlaybackDelayMin() {
	return 100;
    }

    public int getEchoCancellerPlaybackDelayMax() {
	return 500;
    }

    public boolean getUseInCallMode() {
	return false;
    }

    public boolean getSupportVoIPnGSM() {
	return false;
    }

    /**
     * Bluetooth is not used while a wired headset or dock is connected.
     */
    public boolean isBluetoothAvailable() {

	// A connected headset or dock, or no Bluetooth support, rules out Bluetooth before the device
	// is queried.
	if (Receiver.headset > 0 || Receiver.docked > 0 || !isBluetoothSupported()) {
	    return false;
	} else
	    return Bluetooth.isAvailable(ApplicationContext.get());
    }

    public boolean isBluetoothSupported() {

	// Build.VERSION.SDK is a string, so it is parsed. Below API level 8, support is reported false
	// without querying Bluetooth.
	if (Integer.parseInt(Build.VERSION.SDK) < 8) {
	    return false;
	} else
	    return Bluetooth.isSupported(ApplicationContext.get());
    }

    public boolean isSpeexSupported() {
	return true;
    }

}
