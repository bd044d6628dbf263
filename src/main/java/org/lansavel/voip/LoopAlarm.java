/*
 * On each alarm broadcast, asks the engine from Receiver to send a keep-alive, directly within
 * onReceive rather than on a separate thread.
 */
package org.lansavel.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lansavel.util.MmxLog;

public class LoopAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MmxLog.d("LoopAlarm: onReceive");
		Receiver.engine(context).keepAlive();
	}

}
