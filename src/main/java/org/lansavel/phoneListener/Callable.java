package org.lansavel.phoneListener;

import android.content.Context;

/**
 * Places a call through the PBX (callback): the PBX calls the phone, then the number.
 */
public abstract class Callable {

	/**
	 * Starts the callback call to convertedNumber, the number as the PBX dials it, for dialedNumber,
	 * the number as the user gave it.
	 */
	public abstract void httpCall(Context context, String convertedNumber, String dialedNumber,
			int callDiversionMode);

	/** Gives up the callback call in progress, if any. */
	public abstract void cancelHTTPAction();
}
