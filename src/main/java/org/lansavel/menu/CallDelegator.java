package org.lansavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.lansavel.phoneListener.Caller;

/**
 * Calls or texts a number for a screen: calls go through Caller, messages to the phone's
 * messaging app.
 */
public class CallDelegator {

	private final Activity mActivity;

	public CallDelegator(Activity activity) {
		mActivity = activity;
	}

	public void call(String number) {
		Caller.call(mActivity, number);
	}

	public void sms(String number) {
		mActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
	}
}
