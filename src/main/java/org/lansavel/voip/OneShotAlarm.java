/*
 * On an alarm broadcast, starts a thread that calls expire on the engine from Receiver, so the
 * work runs outside onReceive. The context is kept in a field for that thread.
 */
package org.lansavel.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lansavel.util.MmxLog;

public class OneShotAlarm extends BroadcastReceiver{
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		MmxLog.d("OneShotAlarm: onReceive");
		mContext = context;
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				MmxLog.d("Register Alarm: Initiates");
				Receiver.engine(mContext).expire();
			}
		});
		thread.start();
	}

}
