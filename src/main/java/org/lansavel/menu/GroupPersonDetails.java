/*
 * Details screen for one enterprise-directory person: it shows the name and numbers plus a
 * presence icon, and lets the user start or stop presence monitoring. currentPerson is read right
 * after super.onCreate, so it must be set by then. resByUserId works out the icon from the
 * person's row in the enterprise table, both at creation and each time the registered presence
 * observer fires. The options menu is rebuilt from the same row each time it is prepared. Add and
 * remove requests go to BroadsoftManager with that observer, which also shows PRESENCE_ERROR on an
 * ERROR message.
 */
package org.lansavel.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class GroupPersonDetails extends PersonDetails implements
		View.OnLongClickListener {
	protected DialogOption addPresence;
	protected DialogOption removePresence;
	private ImageView presenceState;
	private Observer mObserver;
	/**
	 * Menu id handled in onOptionsItemSelected. Ids 7 and 8 are the Add and Remove presence items
	 * built in onPrepareOptionsMenu.
	 */
	public final static int TO_PERSONAL_MENU = 4;
	private DialogOption toPersonal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View detailsView = LayoutInflater.from(this).inflate(
				R.layout.enterprise_details, null);
		setContentView(detailsView);

		detailsView.setOnLongClickListener(this);
		detailsView.setOnClickListener(this);

		setState(R.id.NameStateTextView, currentPerson.getFirstName());
		setState(R.id.SurnameStateTextView, currentPerson.getLastName());
		setState(R.id.NumberStateTextView, currentPerson.getNumber());
		setState(R.id.ExtensionStateTextView, currentPerson.getExtension());
		setState(R.id.MobileStateTextView, currentPerson.getMobile());

		presenceState = (ImageView) findViewById(R.id.status);
		// 0 means no icon applies: there is no row, or the row is not monitored. In that case the
		// image is left as inflated.
		int resId = resByUserId(currentPerson.getUserId());
		if (resId > 0) {
			// set presence
			presenceState.setImageResource(resId);
		}

		options = new Vector<DialogOption>();
		options.add(call);
		DeviceDetector.getDeviceType();
		options.add(toContacts);

		// Clicking either option swaps it for the other in options, so a single presence entry
		// stays after call and toContacts.
		removePresence = new DialogOption(getString(R.string.RemovePresence)) {
			@Override
			public void onClick() {
				removePresenceUser(currentPerson.getUserId());
				ImageView imageView = (ImageView) findViewById(R.id.status);
				imageView.setVisibility(View.GONE);
				options.remove(removePresence);
				options.add(addPresence);
			}
		};
		addPresence = new DialogOption(getString(R.string.AddPresence)) {
			@Override
			public void onClick() {
				addPresenceUser(currentPerson.getUserId());
				options.remove(addPresence);
				options.add(removePresence);
			}
		};

		// Presence 1 means the person is already monitored, so Remove is offered. Any other value
		// offers Add.
		if (currentPerson.getPresence() == 1) {
			options.add(removePresence);
		} else {
			options.add(addPresence);
		}
		// data is cast to BsMessage without a check. On the UI thread the icon is recomputed from
		// the table and shown or hidden, and an ERROR message opens PRESENCE_ERROR.
		mObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				final BsMessage message = (BsMessage) data;
				MmxLog.d("GroupPersonDetails Presence Observer   update: ["
						+ observable + "] [" + data + "]");
				runOnUiThread(new Runnable() {
					public void run() {
						int resId = resByUserId(currentPerson.getUserId());
						if (resId > 0) {
							// set presence
							presenceState.setVisibility(View.VISIBLE);
							presenceState.setImageResource(resId);
							presenceState.refreshDrawableState();
						} else {
							presenceState.setVisibility(View.GONE);
						}
						if ( message.getMessageType() == BsMessage.MessageType.ERROR ) {
							GroupPersonDetails.this.showDialog(PRESENCE_ERROR);
						}						
					}
				});
			}
		};
		BroadsoftManager.getManager().addPresenceObserver(mObserver);
	}

	@Override
	protected void onDestroy() {
		MmxLog.d("GroupPersonDetails:  onDestroy");
		super.onDestroy();
		if (mObserver != null) {
			BroadsoftManager.getManager().removePresenceObserver(mObserver);
			MmxLog.d("GroupPersonDetails:  removePresenceObserver");
		}
	}

	@Override
	protected String getTableName() {
		return Directories.ENTERPRISE_TABLE_NAME;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Group 1 holds the single presence item. It is removed and added again on every prepare:
	 * Remove (id 8) when the row's column index 12 is 1, and Add (id 7) otherwise, including when
	 * no row is found. Cursor and helper are closed in finally, even if the query throws.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Directory dir = null;
		Cursor cursor = null;
		try {
			dir = new Directory( this, Directories.ENTERPRISE_TABLE_NAME );
			dir.open();
			cursor = dir.cursorByUserId(currentPerson.getUserId());
			cursor.moveToFirst();
			if (!cursor.isAfterLast() && cursor.getInt(12) == 1) {
				menu.removeGroup(1);
				menu.add(1, 8, 1, getString(R.string.RemovePresence));
			} else {
				menu.removeGroup(1);
				menu.add(1, 7, 1, getString(R.string.AddPresence));
			}
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( dir != null ) {
				dir.close();
			}
		}
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;

    	switch (item.getItemId()) {
    		case TO_PERSONAL_MENU:
    			toPersonalDirectory();
    			result = true;
    			break;
    		case 7 :
    			addPresenceUser(currentPerson.getUserId());
    			result = true;
    			break;
    		case 8 :
    			removePresenceUser(currentPerson.getUserId());
    			result = true;
    			break;    			
    		default:
    			result = super.onOptionsItemSelected(item);
    			break;
    	}
        return result;
    }


	/**
	 * Opens a fresh Directory for each call and finds the person's row by user id. It returns 0
	 * when there is no row or column index 12 is not 1. Otherwise dnd 1 gives the DND icon;
	 * failing that, offhook 1 gives off-hook, offhook 0 gives on-hook, and any other offhook value
	 * keeps the unknown icon. Example: column 12 = 1, dnd 0, offhook 2 gives ic_person_unknown.
	 */
	private int resByUserId(String userId) {
		int resId = 0;
		MmxLog.d("GroupPersonDetails: resByUserId: [" + userId + "]");
		Directory dir = null;
		Cursor cursor = null;
		try {
			dir = new Directory( this, Directories.ENTERPRISE_TABLE_NAME );
			dir.open();
			cursor = dir.cursorByUserId(userId);
			cursor.moveToFirst();
			if (!cursor.isAfterLast() && cursor.getInt(12) == 1) {
				resId = org.lansavel.voip.R.drawable.ic_person_unknown;
				if (cursor.getInt(cursor.getColumnIndex("dnd")) == 1) {
					resId = org.lansavel.voip.R.drawable.ic_person_dnd;
				} else {
					int offHook = cursor.getInt(cursor
							.getColumnIndex("offhook"));
					if (offHook == 1) {
						resId = org.lansavel.voip.R.drawable.ic_person_offhook;
					} else if (offHook == 0) {
						resId = org.lansavel.voip.R.drawable.ic_person_onhook;
					}
				}
			}
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( dir != null ) {
				dir.close();
			}
		}
		return resId;
	}

	/**
	 * Hides the icon straight away, without waiting for the manager's reply.
	 */
	private void removePresenceUser(String userId) {
		BroadsoftManager.getManager().stopMonitoringPresence(
				ApplicationContext.get(), userId, mObserver);
		presenceState.setVisibility(View.GONE);
	}

	/**
	 * Shows the unknown icon until the observer's next update recomputes it from the table.
	 */
	private void addPresenceUser(String userId) {
		BroadsoftManager.getManager().startMonitoringPresence(
				ApplicationContext.get(), userId, mObserver);
		presenceState.setVisibility(View.VISIBLE);
		presenceState.setImageResource(org.lansavel.voip.R.drawable.ic_person_unknown);
		presenceState.refreshDrawableState();
	}

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
