/*
 * Holds one Wi-Fi lock in the static wil, shared with Sdk5WiFiLockApi, and acquires or releases it
 * to match the state asked for.
 */
package org.lansavel.voip.sipua.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi lock before API level 11: full Wi-Fi.
 */
public class Sdk3WiFiLockApi extends WiFiLockApi {

	@Override
	public void lock_wifi(Context context, boolean lock) {
		lock(context, lock, WifiManager.WIFI_MODE_FULL);
	}

	static synchronized void lock(Context context, boolean lock, int mode) {
		// Built once, with the mode of the first call; later modes reuse it.
		if (wil == null) {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wil = wm.createWifiLock(mode, "Mmx VoIP");
			// Not counted, so one release undoes any number of acquires.
			wil.setReferenceCounted(false);
		}
		if (lock && !wil.isHeld()) {
			wil.acquire();
		} else if (!lock && wil.isHeld()) {
			wil.release();
		}
	}
}
