/*
 * Thin wrappers over android.util.Log that fix the tag to TAG and pass each message through
 * String.valueOf, so a null message logs as "null" rather than failing.
 */
package org.lansavel.util;

import android.util.Log;

/**
 * The application's log. Every line carries the "Mmx" tag, which the issue report keeps.
 */
public class MmxLog {

	public static final String TAG = "Mmx";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * These overloads hand the throwable to Log, which appends its stack trace to the message.
	 */
	public static void i(Throwable tr, String msg) {
		Log.i(TAG, String.valueOf(msg), tr);
	}

	public static void w(Throwable tr, String msg) {
		Log.w(TAG, String.valueOf(msg), tr);
	}

	public static void e(Throwable tr, String msg) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
