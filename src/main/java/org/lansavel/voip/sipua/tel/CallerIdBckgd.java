package org.lansavel.voip.sipua.tel;

/**
 * Looking up a caller in the background.
 */
public class CallerIdBckgd {

	/**
	 * Told when a lookup ends; cookie is what the lookup was started with.
	 */
	public interface OnQueryCompleteListener {
		void onQueryComplete(int token, Object cookie, CallerId ci);
	}
}
