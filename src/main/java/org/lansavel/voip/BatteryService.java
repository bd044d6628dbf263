/*
 * Starts or stops VoIP according to battery charge. onCreate builds a receiver, onStart registers
 * it for battery-change broadcasts and onDestroy unregisters it, so the receiver acts between
 * start and destroy. On each broadcast it converts the reported level to a percent and compares it
 * with the configured minimum. VoIP is stopped below a lower bound and started above an upper
 * bound when main mode is on.
 */
package org.lansavel.voip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import org.lansavel.util.MmxLog;

public class BatteryService extends Service {

	private BroadcastReceiver mBatInfoReceiver;
	/**
	 * Last computed charge in percent, written by the receiver on each broadcast.
	 */
	private int currentBatteryLevel;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		MmxLog.d("BatteryService: onDestroy");
		unregisterReceiver(mBatInfoReceiver);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		MmxLog.d("BatteryService: onCreate");
		mBatInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Battery from 0-100%
				ConfigInterface config = ConfigInterface.getInstance();
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); 
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100); 
				int min = config.getVOIPAutoConnectVal();
				// Scales the reading to 0-100: level 45 on scale 50 gives 90. Missing extras
				// default to level 0 and scale 100.
				currentBatteryLevel = level * 100 / scale;
				// A one-point band on each side of the minimum stops the state toggling on small
				// changes. With min 20, a level of 18 stops VoIP, 22 starts it, and 19 to 21
				// change nothing.
				int offLevel = min - 1;
				int onLevel = min + 1;
				// Start threshold is capped at 90% but never below the minimum
				if(onLevel > 90) {
					onLevel = 90;
				}
				if(onLevel < min) {
					onLevel = min;
				}
				MmxLog.d("BatteryService.onReceive: Battery: " + currentBatteryLevel + "; Min: " + min + "; offLevel: " + offLevel + "; onLevel: " + onLevel);
				if(currentBatteryLevel < offLevel) {
					MmxLog.d("BatteryService.onReceive: Battery: stopping due to battery level");
					Receiver.stopVoIP();
				}else if((currentBatteryLevel > onLevel) && config.getGeneralMainMode()) {
					MmxLog.d("BatteryService.onReceive: Battery: starting due to battery level");
					Receiver.startVoIP();
				}
			}
		};
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		MmxLog.d("BatteryService: onStart");
		super.onStart(intent, startId);
		// Registers the receiver created in onCreate. The battery broadcast is sticky, so
		// registration delivers the current level at once.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
}
