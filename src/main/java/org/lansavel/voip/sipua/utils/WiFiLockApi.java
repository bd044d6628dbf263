/*
 * Hands out one lazily created Wi-Fi lock helper, picking its implementation by the platform API
 * level.
 */
package org.lansavel.voip.sipua.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public abstract class WiFiLockApi {
	public static final int PHONES = 0x1;
	public static final int MAIL = 0x2;
	public static final int ADDRESSES = 0x4;
	public static final int IM = 0x8;
	public static final int ADD_IF_NO_PHONE=0x10;
	public static final int NOTES = 0x20;
	public static final int ORGANIZATION = 0x40;
	static WifiManager.WifiLock wil;
	

	public abstract void lock_wifi(Context context, boolean lock);
	

	

	private static WiFiLockApi api;

	public static WiFiLockApi getApi() {
		if (api == null) {
			// Build.VERSION.SDK is a string, so it is parsed; level 11 or higher gets the Sdk5
			// variant, anything lower the Sdk3 one.
			if (Integer.parseInt(Build.VERSION.SDK) >= 11)
				api = new Sdk5WiFiLockApi();
			else
				api = new Sdk3WiFiLockApi();
		}
		return api;
	}
	

}
