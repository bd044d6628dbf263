package org.lansavel.phoneListener;

import android.content.Context;
import android.content.Intent;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.Receiver;

/**
 * Places the calls the screens ask for: over VoIP while VoIP is registered, otherwise through the
 * PBX callback of the installed Callable.
 */
public class Caller {

	/**
	 * Flags for the activities started on behalf of a call; the splash toggles whether they stay
	 * out of the recent tasks.
	 */
	public static int FLAG_ACTIVITY_NEW = Intent.FLAG_ACTIVITY_NEW_TASK;

	private static Callable sCallable;

	public static void setCallable(Callable callable) {
		sCallable = callable;
	}

	/**
	 * Calls number; false when neither VoIP nor a callback could take the call.
	 */
	public static boolean call(Context context, String number) {
		if (Receiver.isRegistered(context)) {
			MmxLog.d("Caller: call: over VoIP");
			return Receiver.call(context, number);
		}
		if (sCallable != null) {
			MmxLog.d("Caller: call: through the PBX");
			sCallable.httpCall(context, number, number, 0);
			return true;
		}
		MmxLog.w("Caller: call: no way to call " + number);
		return false;
	}
}
