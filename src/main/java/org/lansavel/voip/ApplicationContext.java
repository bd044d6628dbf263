package org.lansavel.voip;

import android.content.Context;

/**
 * The context that the VoIP library works in, set by the application before it starts VoIP.
 */
public class ApplicationContext {

	private static Context sContext;

	public static void set(Context context) {
		sContext = context;
	}

	public static Context get() {
		return sContext;
	}
}
