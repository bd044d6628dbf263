package org.lansavel.voip.sipua.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi lock from API level 11 on: high-performance Wi-Fi, for voice.
 */
public class Sdk5WiFiLockApi extends WiFiLockApi {

	@Override
	public void lock_wifi(Context context, boolean lock) {
		Sdk3WiFiLockApi.lock(context, lock, WifiManager.WIFI_MODE_FULL_HIGH_PERF);
	}
}
