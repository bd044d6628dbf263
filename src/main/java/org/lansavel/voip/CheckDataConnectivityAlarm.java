/*
 * On each alarm broadcast, a background thread checks whether the device is on cellular data. If
 * it is, the thread cancels this repeating check and refreshes the VoIP state; otherwise the alarm
 * stays scheduled.
 */
package org.lansavel.voip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lansavel.util.MmxLog;

public class CheckDataConnectivityAlarm extends BroadcastReceiver{
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MmxLog.d("CheckDataConnectivityAlarm: onReceive");
		mContext = context;
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				MmxLog.d("CheckDataConnectivityAlarm: Initiates");
				if(Receiver.isOnCellular()) {
					Intent newIntent = new Intent(mContext, CheckDataConnectivityAlarm.class);
					// Rebuilt with the same component and request code 0, so it matches the
					// scheduled alarm and cancel removes it.
					PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, newIntent, 0);
					AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
					Receiver.refreshVoipState(ConfigInterface.getInstance(), mContext);
				}
			}
		});
		thread.start();
	}

}
