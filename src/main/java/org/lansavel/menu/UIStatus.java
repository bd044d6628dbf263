/*
 * Shows a status line with the logged-in user and the last sync time, coloured by sync state, for
 * subclass screens. onCreate inflates the layout the subclass returns and finds the two status
 * TextViews that updateStatus writes. onResume redraws the line from stored AppState with no
 * message. update handles manager notifications on the UI thread. It closes the splash, sends a
 * first-login notification when no sync was ever recorded, and saves the time and result in
 * AppState. Last, it toasts and redraws for every type except AUTHENTICATED. The first-login check
 * reads the stored date before the same pass overwrites it.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.BackgroundToast;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;

import fennofen.iphonenet.R;

public abstract class UIStatus extends UIBase implements Observer {
	/**
	 * These ids are handled by onCreateDialog below; other ids go to the superclass.
	 */
	protected static final int WRONG_CREDENTIALS_DIALOG = 2061;
	protected static final int CONNECTION_FAILED_DIALOG = 2060;
	protected TextView lastSyncTextView;
	protected TextView loginTextView;
	protected  ConfigInterface config; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = ConfigInterface.getInstance();
		// The layout from getLayout must contain LoginTextView and LastSyncTextView, since
		// updateStatus writes both without null checks.
		setContentView(getLayout());
		loginTextView = (TextView)findViewById(R.id.LoginTextView);
		lastSyncTextView = (TextView)findViewById(R.id.LastSyncTextView);

	}
	protected abstract int getLayout();
	@Override
	protected void onResume() {
		super.onResume();
		Utils.sleep(350L);
		// A null message makes updateStatus take the colour from the manager's executing flag and
		// the stored last sync state.
		updateStatus(null);

	}
	
	private Dialog createDialog(final int id, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);

		builder.setPositiveButton(org.lansavel.voip.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// dismissDialog keeps the dialog cached, so the next showDialog with the
						// same id reuses it.
						dismissDialog(id);
					}
				});
		return builder.create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case CONNECTION_FAILED_DIALOG:
			dialog = createDialog(id, R.string.no_connection_error);
			break;
		case WRONG_CREDENTIALS_DIALOG:
			dialog = createDialog(id, R.string.wrong_credentials_error);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	public void update(Observable o, final Object arg) {
		MmxLog.d("UIStatus: updat: ["+arg+"]");
		
		runOnUiThread(new Runnable() {
			public void run() {
				BsMessage bmessage = (BsMessage) arg;
				if(bmessage.getMessageType() == BsMessage.MessageType.ERROR || bmessage.getMessageType() == BsMessage.MessageType.SUCCESS)
				{
					// Closes the splash on either a final ERROR or SUCCESS, before the state is
					// recorded.
					ConnectionSplashManager.getInstance().notifySplash();
					//if split is visible, close it!
					setProgress(false);
				}
				
				// Runs before the date is overwritten further down, so only the first completed
				// result after a never-synced state sends the notification.
				if (bmessage.getMessageType() == BsMessage.MessageType.SUCCESS && AppState.getInstance().getLastSyncDateTime().equals(AppState.VALUE_NEVER_SYNCED))
				{
					ServerNotification notification=new ServerNotification(ServerNotification.TYPE_FIRST_LOGIN,
							ServerNotification.VALUE_DEFAULT);
					notification.send();
				}
				

				if(bmessage.getMessageType() == BsMessage.MessageType.ERROR || bmessage.getMessageType() == BsMessage.MessageType.SUCCESS)
				{
					// Remember the last date that it synced and its result
					Date curDate = new Date(System.currentTimeMillis()) ;
		            // The pattern gives the abbreviated month, day, year and 12-hour time with an
		            // AM/PM marker, in the default locale.
		            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy, h:mm a") ;
		            String dateStr = formatter.format(curDate) ;
		            AppState appState = AppState.getInstance();
		            appState.setLastSyncDateTime(dateStr);
		            // Stores the result type so a later updateStatus(null) can choose the colour
		            // without a message.
		            appState.setLastSyncState(bmessage.getMessageType());
		            appState.commit();
				}
				// Any type other than AUTHENTICATED, ERROR or SUCCESS reaches updateStatus's last
				// branch and is shown as running.
				if (bmessage.getMessageType() != BsMessage.MessageType.AUTHENTICATED)
				{
					showToast(bmessage);
					updateStatus(bmessage);
				}
	
			}
	});
	}
	
	protected String getLoggedInLine(){
			// Builds the prefix string, one space, then the call control user name.
			String infoText = getString(R.string.status_bar_sync_prefix) + " ";
			infoText += ConfigInterface.getInstance().getCallControlUser();
		return infoText;
	}

	private void showToast(BsMessage message)
	{
		String toastText = null;
		
		// toastText stays null, and no toast shows, for SUCCESS of any service other than PBX_GET
		// or PBX_MODIFY.
		if (message.getMessageType() == BsMessage.MessageType.SUCCESS)
		{
			if (message.getServiceType() == BsMessage.ServiceType.PBX_GET)
			{
				toastText = "Finished sync with server";
			}
			else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY)
			{
				toastText = "Server was successfully updated";
			}
		}
		else if (message.getMessageType() == BsMessage.MessageType.ERROR)
		{
			BSError bserror = message.getError();
			// IO and PARSING are checked before the service type, so they win for every service.
			if (bserror.getError().equals("IO"))
			{
				toastText = getString(R.string.no_connection_error);
			}
			else if (bserror.getError().equals("PARSING"))
			{
				toastText = "Failed to sync!";
			}
			else if (message.getServiceType() == BsMessage.ServiceType.PBX_GET)
			{
				if (message.getError().getError().indexOf("Error 5202") > -1) // 5202 in Broadsoft means the user has an inactive account
				{
					toastText = getString(R.string.account_disabled);
				}
				else{
					toastText = "Failed to sync data from server!";
				}
			}
			else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY)
			{
				toastText = "Failed to update the server!";
			}
		}
		if(toastText != null)
			BackgroundToast.showText(this,toastText,Toast.LENGTH_SHORT);

	}
	
	private void updateStatus(BsMessage message) {
		// Default colour, kept when no message is given, nothing is executing and the stored state
		// is neither SUCCESS nor ERROR.
		int bgColor = R.color.sync_process_end_ok;
		AppState appState = AppState.getInstance();
		String lastSyncDateTime = appState.getLastSyncDateTime();
		loginTextView.setText(getLoggedInLine());	
		
		// Set first, then replaced with the running title in the two executing branches below.
		lastSyncTextView.setText("Last Sync " + lastSyncDateTime);
		
		if (message == null)
		{
			if (BroadsoftManager.getManager().isExecuting())
			{
				MmxLog.d("updateStatus message==null is executing");
				bgColor = R.color.sync_process_running;
				lastSyncTextView.setText(getString(R.string.status_bar_sync_get_title));
			}
			else 
			{
				MmxLog.d("updateStatus message==null not executing");
				// The never-synced check comes first, so it shows the bad colour whatever state is
				// stored.
				if (lastSyncDateTime.equals(AppState.VALUE_NEVER_SYNCED))
				{
					MmxLog.d("updateStatus message==null not executing Never");
					bgColor = R.color.sync_process_end_bad;
				}
				else if (AppState.getInstance().getLastSyncState() == BsMessage.MessageType.SUCCESS)
				{
					MmxLog.d("updateStatus message==null not executing SUCESS (last state)");
					bgColor = R.color.sync_process_end_ok;
				}
				else if (AppState.getInstance().getLastSyncState() == BsMessage.MessageType.ERROR)
				{
					MmxLog.d("updateStatus message==null not executing ERROR (last state)");
					bgColor = R.color.sync_process_end_bad;
				}
			}
		} else if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {
			MmxLog.d("updateStatus message==SUCCESS");
			bgColor = R.color.sync_process_end_ok;
		} else if (message.getMessageType() == BsMessage.MessageType.ERROR) {
			MmxLog.d("updateStatus message==ERROR");
			bgColor = R.color.sync_process_end_bad;
		} else { // currently executing
			MmxLog.d("updateStatus message==Other");
			bgColor = R.color.sync_process_running;
			lastSyncTextView.setText(getString(R.string.status_bar_sync_get_title));
		}
		// Both views always take the same colour.
		loginTextView.setTextColor(getResources().getColor(bgColor));
		lastSyncTextView.setTextColor(getResources().getColor(bgColor));

		
	}
	
}
