/*
 * Serves as a base activity for settings screens that open child screens, show two-choice dialogs
 * and push changes to the PBX server. setOnClick ties a view to processClick, which starts no
 * child activity while the shared BroadsoftManager is executing. setDialogOnClick stores a title
 * in currentTitle just before showDialog, and create2StateDialog reads that title when it builds
 * the dialog, so the click must come first. sync shows ConnectionSplash and passes this activity
 * as the Observer to modifyPbx. update then handles the outcome on the UI thread, and subclasses
 * fill in the processDialog and cancel hooks.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.BackgroundToast;

import fennofen.iphonenet.R;

public abstract class UIBase extends Locker implements Observer {
	/**
	 * Item id for the Cancel entry that onCreateOptionsMenu adds and onOptionsItemSelected
	 * matches.
	 */
	public final static int CANCEL  = 4096;
	protected String[] onOffItems;
	protected String[] yesNoItems;
	/**
	 * String resource id of the pending dialog title; 0 makes create2StateDialog return null
	 * instead of a dialog.
	 */
	protected int currentTitle;
	/**
	 * When false, screens whose class name ends in "GroupDirectory" can open while the manager is
	 * executing.
	 */
	protected boolean isSynchGroupDirectory = true;
	
	
	/**
	 * ON and OFF index onOffItems, so getOnOff(true) returns onOffItems[0] and getOnOff(false)
	 * returns onOffItems[1].
	 */
	protected int ON = 0;
	protected int OFF = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getOnOff and the two-state dialog builders read these arrays, so they work only after
		// onCreate has run.
		onOffItems = getResources().getStringArray(R.array.OnOffArray);
		yesNoItems  = getResources().getStringArray(R.array.yesNoArray);

	}
	public String getOnOff(boolean flag) {
		return onOffItems[flag ? ON : OFF];
	}
	/**
	 * A class whose name ends in "GroupDirectory" may open during a running operation when
	 * isSynchGroupDirectory is false. Any other class shows SYNC_RUNNING while the manager is
	 * executing, and nothing is started.
	 */
	void processClick(final Class classInstance, int requestCode) {
		// check for busy...
		if(classInstance.getName().endsWith("GroupDirectory")){
			if(BroadsoftManager.getManager().isExecuting() && isSynchGroupDirectory)
			{
				showDialog(SYNC_RUNNING);
				return;
			}
		}else if(BroadsoftManager.getManager().isExecuting()){
			showDialog(SYNC_RUNNING);
			return;
		}
		
		
		Intent intent = new Intent(UIBase.this, classInstance);
        startActivityForResult(intent, requestCode);
	}
	
	protected void setOnClick(int id, final Class classInstance ) {
		// Uses request code 0 when the caller does not need a particular one.
		setOnClick(id, classInstance, 0);
		
	}
	protected void setOnClick(int id, final Class classInstance, final int requestCode) {
		// findViewById returns null if the id is not in the current layout, so this needs
		// setContentView to have run first.
		View classButton = findViewById(id);
		classButton.setOnClickListener(new View.OnClickListener(){
	           public void onClick(View v) {
	        	   	processClick(classInstance, requestCode);
	           }
		});
		
	}
	protected void setDialogOnClick(int id, final int dialogId, int title) {
		View classButton = findViewById(id);
		// the title is applied only when the view is clicked
		final int titleResource = title;
		classButton.setOnClickListener(new View.OnClickListener(){
	           public void onClick(View v) {
	        	   // Must be set before showDialog, because the dialog takes its title from
	        	   // currentTitle when it is built.
	        	   currentTitle = titleResource;
	        	   	showDialog(dialogId);
	           }
		});
	}
	/**
	 * Empty hook that receives the view id and the chosen index before the view's text changes.
	 */
	protected void processDialog(int id, int item) {
		
	}
	protected Dialog createYesNoDialog(int onOffId, int booleanValue) {
		// booleanValue is the index of the preselected item, for example 0 for the first entry of
		// yesNoItems.
		return create2StateDialog(onOffId, booleanValue, yesNoItems);
	}
	protected Dialog createOnOffDialog(int onOffId, int booleanValue) {
		return create2StateDialog(onOffId, booleanValue, onOffItems);
	}
	protected Dialog create2StateDialog(final int onOffId, int booleanValue, final String[] items) {
		AlertDialog alert;
		if(currentTitle == 0){
			alert = null;
		}else{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(currentTitle);
		// On a choice the hook runs first, then the dialog closes, then the view with id onOffId
		// shows items[item], so that id is both the dialog key and the view to update.
		alert = builder.setSingleChoiceItems(items, booleanValue, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	processDialog(onOffId, item);
		        dialog.dismiss();
		        TextView textView = (TextView) findViewById(onOffId);
		        textView.setText(items[item]);
		    }
		}).setNegativeButton(org.lansavel.voip.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                
            }
        }).create();
		}
		return alert;		
	}
	
	protected void sync(ModifyRequest modifyRequest) {
		
		
		
		// The splash is started first because modifyPbx reports back later through update.
		startActivity(new Intent(UIBase.this, ConnectionSplash.class)); 
        // Display the connection status to the user in the interim(its async after all):-
        ConfigInterface configInterface = ConfigInterface.getInstance();
        BroadsoftConfiguration broadSoftConfig;
		// Integer.parseInt throws NumberFormatException on a non-numeric port, and modifyPbx is
		// not reached in that case.
		broadSoftConfig = new BroadsoftConfiguration(configInterface.getCallControlUser(), configInterface.getCallControlPwd(), configInterface.getCallControlServer(),Integer.parseInt(configInterface.getCallControlPort()));
		BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadSoftConfig, modifyRequest, this);
	}
	
	
	/**
	 * Notifications may come from another thread, so all handling is posted to the UI thread. arg
	 * must be a BsMessage or the cast throws. Only a successful PBX_MODIFY closes the screen with
	 * RESULT_OK, while any ERROR shows SYNC_FAILED.
	 */
	public void update(Observable o, final Object arg) {
		runOnUiThread(new Runnable() {
			public void run() {
		
		BsMessage bmessage = (BsMessage) arg;
		if(bmessage.getMessageType() == BsMessage.MessageType.ERROR || bmessage.getMessageType() == BsMessage.MessageType.SUCCESS)
		{
			// The splash is told on both ERROR and SUCCESS, whatever the service type.
			ConnectionSplashManager.getInstance().notifySplash();
		}
		
		if (bmessage.getMessageType() == BsMessage.MessageType.SUCCESS && bmessage.getServiceType() == BsMessage.ServiceType.PBX_MODIFY)
		{
			// close
			BackgroundToast.showText(ApplicationContext.get(), getString(R.string.sync_successful), Toast.LENGTH_SHORT);
			// setResult comes before finish so the opening activity receives RESULT_OK.
			UIBase.this.setResult(RESULT_OK);
			UIBase.this.finish();
		}else if (bmessage.getMessageType() == BsMessage.MessageType.ERROR){
			showDialog(SYNC_FAILED);
		}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

    	// Adds the item in group 0 at order 0, after whatever the superclass added.
    	menu.add(0, CANCEL, 0, org.lansavel.voip.R.string.cancel);

        return result;
	}
	

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
	    switch (item.getItemId()) {
		    case CANCEL:
		    	// The cancel hook runs before the activity finishes.
		    	cancel();
		    	UIBase.this.finish();
		        result = true;
		        break;
		    default:
		    	result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}	
	/**
	 * Empty hook that runs just before finish when Cancel is picked from the options menu.
	 */
	protected void cancel() {
		
	}
}
