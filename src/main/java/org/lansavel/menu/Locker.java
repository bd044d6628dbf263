/*
 * Base activity that turns presence registration on and off as the app enters and leaves the
 * foreground, and supplies shared dialogs and start helpers. onResume cancels any pending
 * background check and registers for presence when the configuration allows it. onPause schedules
 * a check three seconds later that unregisters if the app is no longer in the foreground. Because
 * the timer is static, one screen pausing and another resuming cancels the check, so moving
 * between Locker screens keeps the registration.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.ApplicationUtils;
import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class Locker extends Activity {
	/**
	 * Shared by all Locker subclasses; holds at most one pending background check.
	 */
	static private Timer mTimer = null;

	// Dialog IDs
	protected static final int MENU_GET_SEVER_SETTINGS = 2052;
	protected static final int GENERAL_ERROR = 2049;
	protected static final int SYNC_FAILED = 2050;
	protected static final int SYNC_RUNNING = 2051;

	@Override
	protected void onResume() {
		super.onResume();		
		// Calling cancel on a Timer that is already cancelled has no effect, so onPause can cancel
		// it again safely.
		if(mTimer != null)
			mTimer.cancel();
		
		MmxLog.w("Locker: onResume: PresenceListenening");
		
		requestPresenceRegistrationIfPossible();		
	}
	
	protected void requestPresenceRegistrationIfPossible()
	{
		ConfigInterface config = ConfigInterface.getInstance();
		String password = config.getCallControlPwd();		
		
		// Registration needs a password of at least 3 characters, main mode on and at least one
		// completed directory sync, meaning a sync time above zero.
		if(password == null || password.length() < 3 || (!config.getGeneralMainMode()) || (AppState.getInstance().getDirectoriesSyncTime() <= 0))
			return;

		// A port value that is not numeric makes parseInt throw NumberFormatException.
		BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
		BroadsoftManager.getManager().registerForPresence(ApplicationContext.get(), broadsoftConfiguration);
	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * The app may look like it goes to background when the activity is
		 * simply starting something like a dialog: onPause() is called first,
		 * then onResume(). To postpone actions (i.e. un-registrations) the
		 * check is delayed with a timer, and if the timer is still alive
		 * onResume() cancels it.
		 */
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		mTimer = new Timer("background checker");
		// The 3000 ms delay gives a following onResume time to cancel the check when the pause was
		// only caused by a dialog or a new activity.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				boolean isInForeground = ApplicationUtils.isAppOnForeground(ApplicationContext.get());
				
				MmxLog.d("Locker.onPause().new TimerTask: run: "+ isInForeground);
				
				// Unregisters only when the app is in the background and presence is registered,
				// so repeated checks do not unregister twice.
				if (isInForeground == false && BroadsoftManager.getManager().isRegisteredForPresence()){
					BroadsoftManager.getManager().unregisterFromPresence();
				}
				else{
					MmxLog.w("Locker.onPause().new TimerTask()run: "+ isInForeground);
				}
			}
		}, 3000);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog result = null;
		switch (id) {

		case GENERAL_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.general_error_msg);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// dismissDialog keeps the managed dialog so the same id can be shown
							// again later.
							dismissDialog(id);
						}
					});

			result = builder.create();

			break;
		}
		case SYNC_FAILED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.sync_failed);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(id);
						}
					});

			result = builder.create();

			break;
		}
		case SYNC_RUNNING: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sync_pthread_already_running))
					.setCancelable(false)
					.setPositiveButton(org.lansavel.voip.R.string.ok,
							new DialogInterface.OnClickListener() {
								// This listener's id parameter hides the dialog id, so the dialog
								// is dismissed directly.
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();
								}
							});
			result = builder.create();

			break;
		}

		default: {
			result = super.onCreateDialog(id);

			break;
		}
		}
		return result;
	}

	protected void start(Class activityClass) {
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	protected void splash() {
		start(ConnectionSplash.class);
	}
	
	/**
	 * runOnUiThread lets worker threads toggle the title bar's indeterminate progress indicator.
	 */
	protected void setProgress(final boolean showProgress) {
		runOnUiThread(new Runnable() {
	        @Override
			public void run() {
				setProgressBarIndeterminateVisibility(showProgress);
	         }});		
	}

}
