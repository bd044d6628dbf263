/*
 * Shows the rows of a directory table as a filterable list and lets the user open a person's
 * details, hand a picked person back to the caller, or turn presence monitoring on or off for that
 * person. onCreate opens a Directory helper on getTableName(), builds a SimpleCursorAdapter over
 * it and registers a presence observer with BroadsoftManager. The observer, onResume and each
 * change of the search text all re-query through adjustCursorbyPattern, which applies the current
 * pattern and swaps the adapter's cursor. Clicks load currentPerson from the row's id text before
 * any action runs. onDestroy removes the observer and releases the cursor and helper under the
 * same lock the re-query takes.
 */
package org.lansavel.menu;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.content.PresenceViewBinder;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class GroupDirectory extends PersonBaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher {
	public static final String EXTRA_GET_RESULT = "org.lansavel.EXTRA_GET_RESULT";
	public static final String EXTRA_PERSON = "EXTRA_PERSON";

	private static String searchText;
	protected SimpleCursorAdapter directoryAdapter;
	private DialogOption addPresence;
	private DialogOption removePresence;
	private Directory mDataHelper;
	private Observer mObserver;
	protected EditText searchEditText;
	/**
	 * The last search text applied as the name selection. It is null until the first text change.
	 */
	private String pattern;
	protected ListView lv;
	protected DialogOption details;
	private Observer mStartStopObserver;

	private DialogOption toPersonal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MmxLog.d("GroupDirectory onCreate()");

		// from[i] is bound to to[i]: name goes to NameTextView, _id goes to IdTextView (parsed
		// later by setCurrentPerson), and monitoring goes to PictureView through
		// PresenceViewBinder.
		String[] from = new String[] { "name", "_id",
				"monitoring" };
		int[] to = new int[] { R.id.NameTextView, R.id.IdTextView,
				R.id.PictureView };
		Cursor c = null;
		// If creating, opening or querying the helper throws, the error is only printed and the
		// adapter is built with a null cursor.
		try {
			mDataHelper = new Directory(ApplicationContext.get(),
					getTableName());
			mDataHelper.open();
			c = mDataHelper.selectAll(from);
		} catch (Exception e) {
			e.printStackTrace();
		}
		directoryAdapter = new SimpleCursorAdapter(this, R.layout.row, c, from,
				to);
		directoryAdapter.setViewBinder( new PresenceViewBinder() );
		// These three entries come first (details, call, toContacts). onItemLongClick keeps its
		// Add or Remove presence entry in the slot after them and looks for it at the end of the
		// list.
		options = new Vector<DialogOption>();
		details = new DialogOption(getString(R.string.details)) {
			@Override
			public void onClick() {
				showDetails(currentPerson);
			}
		};

		options.add(details);
		options.add(call);
		DeviceDetector.getDeviceType();
		options.add(toContacts);
		selectView();
		// Receives the result of start/stop monitoring requests. data is cast to BsMessage without
		// a check, and an ERROR result shows PRESENCE_ERROR on the UI thread.
		mStartStopObserver = new Observer() {
			@Override
			public void update(Observable observable, final Object data) {
				MmxLog.d("GroupDirectory mStartStopObserver Update: " + data);
		        final BsMessage message = (BsMessage) data;
				runOnUiThread(new Runnable() {
					public void run() {
						if (message.getMessageType() == BsMessage.MessageType.ERROR ) {
							GroupDirectory.this.showDialog(PRESENCE_ERROR);
						} 
					}
				});
			}
		};
		// Every presence update re-queries the list on the UI thread. A PRESENCE message whose
		// error description is "Connection timed out" (matched case-insensitively) also asks for
		// presence registration again, but only while the manager reports it is not registered for
		// presence.
		mObserver = new Observer() {
			@Override
			public void update(Observable observable, final Object data) {
				MmxLog.d("GroupDirectory Presence Observer update: ["
						+ observable + "] [" + data + "]");
				runOnUiThread(new Runnable() {
					public void run() {
						adjustCursorbyPattern();
					}
				});
				if ( data instanceof BsMessage ) {
					BsMessage msg = (BsMessage) data;
					if ( msg.getServiceType().equals(BsMessage.ServiceType.PRESENCE) ) {
						if ( msg.getError() != null ) {
							BSError err = msg.getError();
							if ( err.getDescription() != null && err.getDescription().equalsIgnoreCase("Connection timed out") ) {
								if ( ! BroadsoftManager.getManager().isRegisteredForPresence() )  {
									MmxLog.d("GroupDirectory Presence: update: request reregister presence");
									requestPresenceRegistrationIfPossible();							
								}
							}
						}
					}
				}
			}
		};
		BroadsoftManager.getManager().addPresenceObserver(mObserver);

	}

	/**
	 * Releases the observer, the cursor and the database helper, however the screen ends (Back,
	 * a picked person's result). mDataHelper is set to null so later observer callbacks reaching
	 * adjustCursorbyPattern do nothing.
	 */
	@Override
	protected void onDestroy() {
		MmxLog.d("GroupDirectory:  onDestroy");
		synchronized (this) {
			if (mObserver != null) {
				BroadsoftManager.getManager()
						.removePresenceObserver(mObserver);
				MmxLog.d("GroupDirectory:  removePresenceObserver");
			}
			Cursor c = directoryAdapter.getCursor();
			if (c != null) {
				c.close();
			}
			if (mDataHelper != null) {
				mDataHelper.close();
				mDataHelper = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Inflates the layout and connects the list and the search box to this activity. It needs
	 * directoryAdapter to be built already, which onCreate does before calling it.
	 */
	protected void selectView() {
		directoryAdapter.notifyDataSetChanged();
		setContentView(R.layout.group_directory);
		lv = (ListView) findViewById(R.id.CallLogListView);
		lv.setAdapter(directoryAdapter);
		searchEditText = (EditText) findViewById(R.id.SearchEditText);
		searchEditText.addTextChangedListener(this);

		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-queries each time the screen comes back, so the list shows the table as it stands
		// then.
		adjustCursorbyPattern();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads the _id shown in the row's IdTextView and loads that row through mDataHelper. Text
	 * that is not a number makes parseInt throw NumberFormatException.
	 */
	protected void setCurrentPerson(View view) {
		TextView idTextView = (TextView) view.findViewById(R.id.IdTextView);
		int rowId = Integer.parseInt(idTextView.getText().toString());
		currentPerson = mDataHelper.select(rowId);
	}

	/**
	 * Subclasses can override this to make showDetails open a different details screen.
	 */
	protected Class getForwardClass() {
		return GroupPersonDetails.class;
	}

	protected void showDetails(Person person) {
		Intent intent = new Intent(this, getForwardClass());
		intent.putExtra(EXTRA_PERSON, person);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setCurrentPerson(view);
		// With EXTRA_GET_RESULT true the screen works as a picker: the chosen person goes back
		// under EXTRA_PERSON with RESULT_OK and the activity finishes. Without it the details
		// screen opens.
		if (getIntent().getBooleanExtra(EXTRA_GET_RESULT, false)) {
			Intent res = new Intent();
			res.putExtra(EXTRA_PERSON, currentPerson);
			setResult(RESULT_OK, res);
			finish();
		} else {
			showDetails(currentPerson);
		}

	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean result = true;
		// In picker mode a long press does nothing, and result stays true, which reports the event
		// as consumed.
		if (!getIntent().getBooleanExtra(EXTRA_GET_RESULT, false)) {
			setCurrentPerson(view);
			if (this.getTableName() == Directories.ENTERPRISE_TABLE_NAME) {
				// Presence 1 offers Remove presence through CONTACT_OPTIONS_REMOVE_PRESENCE. Any other
				// value offers Add presence through CONTACT_OPTIONS_ADD_PRESENCE.
				if (currentPerson.getPresence() == 1) {
					removePresence = new DialogOption(
							getString(R.string.RemovePresence)) {
						@Override
						public void onClick() {
							BroadsoftManager
									.getManager()
									.stopMonitoringPresence(
											ApplicationContext.get(),
											currentPerson.getUserId(),
											mStartStopObserver);
							// Re-queries right after the request is sent. The request's own
							// outcome arrives later at mStartStopObserver.
							adjustCursorbyPattern();
						}
					};
					// Keeps one presence entry at the end of options. A last entry that is already
					// Remove stays as it is, an Add entry is replaced, and otherwise Remove is
					// appended. Example: [details, call, toContacts, Add] becomes [details, call,
					// toContacts, Remove].
					DialogOption dialog = options.get(options.size() - 1);
					if (!dialog.getLabel().equals(
							getString(R.string.RemovePresence))) {
						if (dialog
								.getLabel()
								.equals(getString(R.string.AddPresence))) {
							options.remove(options.size() - 1);
							options.add(removePresence);
						} else {
							options.add(removePresence);
						}
					}
					showDialog(CONTACT_OPTIONS_REMOVE_PRESENCE);
				} else {
					addPresence = new DialogOption(
							getString(R.string.AddPresence)) {
						@Override
						public void onClick() {
							BroadsoftManager.getManager()
									.startMonitoringPresence(
											ApplicationContext.get(),
											currentPerson.getUserId(),
											mStartStopObserver);
							adjustCursorbyPattern();
						}
					};
					// Same as the block above with Add and Remove swapped. For example, [details,
					// call, toContacts] becomes [details, call, toContacts, Add].
					DialogOption dialog = options.get(options.size() - 1);
					if (!dialog
							.getLabel().equals(getString(R.string.AddPresence))) {
						if (dialog.getLabel().equals(
								getString(R.string.RemovePresence))) {
							options.remove(options.size() - 1);
							options.add(addPresence);
						} else {
							options.add(addPresence);
						}
					}

					showDialog(CONTACT_OPTIONS_ADD_PRESENCE);
				}
			} else {
				result = super.onLongClick(view);
			}
		}
		return result;
	}

	@Override
	protected String getTableName() {
		return Directories.ENTERPRISE_TABLE_NAME;
	}

	/**
	 * Re-runs the query with the current pattern and swaps in the new cursor, and changeCursor
	 * closes the old one. Once onDestroy has released mDataHelper this returns without change. The
	 * lock keeps it from querying while onDestroy closes the helper.
	 */
	private void adjustCursorbyPattern() {
		MmxLog.d("GroupDirectory: adjustCursorbyPattern before Change cursor");
		synchronized (this) {
			if (mDataHelper == null) {
				MmxLog.d("GroupDirectory: adjustCursorbyPattern won't change");
				return;
			}

			mDataHelper.setNameSelection(pattern);
			try {
				directoryAdapter.changeCursor(mDataHelper.selectAll());
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		MmxLog.d("GroupDirectory: adjustCursorbyPattern after Change cursor");
		directoryAdapter.notifyDataSetChanged();
	}

	public void afterTextChanged(Editable s) {
		String lPattern = searchEditText.getText().toString();
		MmxLog.d("GroupDirectory: afterTextChanged: [" + lPattern + "] ["
				+ pattern + "]");
		// Because pattern starts as null, the first callback always re-queries. Later callbacks
		// re-query only when the text differs from the last applied pattern.
		if (!lPattern.equals(pattern)) {
			pattern = lPattern;
			adjustCursorbyPattern();
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);
        // The id is matched in onOptionsItemSelected.
        menu.add(0, MENU_GET_SEVER_SETTINGS, 0, R.string.synchronize);

        return result;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        
        // Opens ConnectionSplash and asks BroadsoftManager to fetch the phone directory list,
        // using the call-control credentials, server and port from ConfigInterface. This activity
        // is passed as the listener. If the port string is not an integer, parseInt throws
        // NumberFormatException.
        case MENU_GET_SEVER_SETTINGS:
        	start(ConnectionSplash.class);    	
        	ConfigInterface config = ConfigInterface.getInstance();
			EnumSet<PbxGetListener.PbxService> services = EnumSet.of(PbxGetListener.PbxService.PHONE_DIRECTORY_GET_LIST);
			BroadsoftManager broadsoftManager = BroadsoftManager.getManager();
			BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), 
																					config.getCallControlPwd(), 
																					config.getCallControlServer(),
																					Integer.parseInt(config.getCallControlPort()));
			broadsoftManager.getPbx(ApplicationContext.get(), broadsoftConfiguration, services, this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
        }
		return result;
	}

}
