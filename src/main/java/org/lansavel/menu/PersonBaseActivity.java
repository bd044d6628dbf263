/*
 * Gives screens that show one directory person a shared set of actions: call, send an SMS, save to
 * the phone's contacts, copy to or delete from the personal phone list on the PBX, and invite the
 * person as a chat buddy. Subclasses set currentPerson and fill options. Long clicks and menu
 * items then reach the DialogOption objects built in onCreate. Number-based actions go through
 * doMultiple, which acts at once when the person has a single number, or opens NumbersActivity and
 * resumes in onActivityResult. PBX changes run asynchronously with this activity as Observer, so
 * update() receives their outcome. XMPPService is bound on the first invitation, and its callbacks
 * reach the main thread through a Handler.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.PhoneContactUtils;

import fennofen.iphonenet.R;

public abstract class PersonBaseActivity extends UIBase implements
		View.OnLongClickListener, Observer {
	/**
	 * Dialog ids (SAVE_CONTACT, CONTACT_SAVED, CONTACT_OPTIONS, DELETE and the CONTACT_* ids)
	 * share one space with GENERAL_ERROR and SYNC_FAILED and must stay distinct.
	 */
	final protected static int SAVE_CONTACT = 1;
	/**
	 * The MESSAGE_* values are the Handler's msg.what codes, running consecutively from 1 to 7.
	 * They only need to differ from each other, not from the dialog ids.
	 */
	final private static int MESSAGE_UPDATE = 1;
	final private static int MESSAGE_INVALIDATE = MESSAGE_UPDATE + 1;
	final private static int MESSAGE_CONNECTION_MODE = MESSAGE_INVALIDATE + 1;
	final private static int MESSAGE_OWN_STATUS = MESSAGE_CONNECTION_MODE + 1;
	final private static int MESSAGE_OWN_PRESENCE = MESSAGE_OWN_STATUS + 1;
	final private static int MESSAGE_OWN_AVATAR = MESSAGE_OWN_PRESENCE + 1;
	final private static int MESSAGE_ERROR = MESSAGE_OWN_AVATAR + 1;

	/**
	 * These operation codes are also the request codes passed to startActivityForResult. This lets
	 * onActivityResult tell which action a picked number belongs to.
	 */
	final public static int CALL_OPERATION = 0;
	final public static int COPY_OPERATION = 1;
	final public static int SMS_OPERATION = 2;
	final public static int SAVE_OPERATION = 3;
	/**
	 * Menu item ids matched in onOptionsItemSelected, so any menu built for these screens must use
	 * the same values.
	 */
	final public static int CALL_MENU = 2;
	final public static int SMS_MENU = 3;
	final public static int TO_CONTACTS_MENU = 5;
	final public static int TO_BUDDIES = 6;
	final public static int DELETE = 4;

	final public static int CONTACT_SAVED = 2;
	final public static int CONTACT_CHANGED = 5;
	final public static int CONTACT_ALREADY_EXISTS = 6;
	final public static int CONTACT_OPTIONS = 3;
	final public static int CONTACT_OPTIONS_ADD_PRESENCE = 7;
	final public static int CONTACT_OPTIONS_REMOVE_PRESENCE = 8;
	final public static int CONTACT_ALREADY_EXISTS_PEOPLE = 9;
	final public static int PRESENCE_ERROR = 10;

	final public static String EXTRA_NUMBERS = "EXTRA_NUMBERS";
	final public static String EXTRA_OPTIONS = "EXTRA_OPTIONS";
	
	/**
	 * Performs the actual dialing and SMS sending once a single number has been chosen.
	 */
	protected CallDelegator callDelegator;

	protected DialogOption call;
	protected DialogOption sms;
	protected DialogOption toContacts;
	protected DialogOption delete;
	protected DialogOption inviteToBuddies;

	protected Person currentPerson;
	/**
	 * The order of this list is the order of items in the contact options dialogs, and
	 * processOptDialog maps a clicked index back to it. This class creates the list empty; the
	 * DialogOption fields below are only candidates for it.
	 */
	protected Vector<DialogOption> options;
	/**
	 * Kept as a field because, when the person has several numbers, the save finishes later in
	 * onActivityResult after the number has been picked.
	 */
	private String nameToSave;

	protected abstract String getTableName();

	/**
	 * Each option wraps one action as a labelled click handler, so the options dialog and the menu
	 * can reach the same code.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.callDelegator = new CallDelegator(this);

		this.options = new Vector<DialogOption>();
		this.call = new DialogOption(getString(R.string.call)) {
			public void onClick() {
				call();
			}
		};

		this.sms = new DialogOption(getString(R.string.sms)) {
			public void onClick() {
				sendSMS();
			}
		};

		this.toContacts = new DialogOption(getString(R.string.to_contacts)) {
			public void onClick() {
				showDialog(SAVE_CONTACT);
			}
		};

		this.delete = new DialogOption(getString(R.string.delete)) {
			public void onClick() {
				showDialog(DELETE);
			}
		};
		
		this.inviteToBuddies = new DialogOption(getString(R.string.invitetobuddies)) {
			public void onClick() {
				sendInvitation();
			}
		};
	}

	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if bindService returned true. The flag is volatile because the background
		// thread in connectWithXMPPService writes it.
		if (xmppBound) {
			unbindService(serviceConnection);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case CALL_MENU:
			call();
			break;
		case SMS_MENU:
			sendSMS();
			break;
		case TO_CONTACTS_MENU:
			showDialog(SAVE_CONTACT);
			break;
		case TO_BUDDIES:
			inviteToBuddies.onClick();
			break;
		default:
			// Menu ids not handled here are passed on to UIBase.
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Managed dialogs are built once per id and then reused, so person-specific text is set again
	 * in onPrepareDialog. A dialog that needs a person is not built while none is selected.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the error dialogs can be created without a selected person
		if ((currentPerson == null) && (id != GENERAL_ERROR)
				&& (id != SYNC_FAILED) && (id != PRESENCE_ERROR))
			return dialog;
		switch (id) {
		// The text field starts with the person's name. OK stores the edited name and then runs
		// the save through the usual one-number-or-picker path.
		case SAVE_CONTACT: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);
			final EditText nameEditText = (EditText) textEntryView
					.findViewById(R.id.username_edit);
			 nameEditText.setText(currentPerson.getName());
				dialog = new AlertDialog.Builder(this).setTitle("Enter name")
				.setView(textEntryView).setPositiveButton(
						org.lansavel.voip.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (nameEditText != null) {
									currentPerson.getNumber();
									// Must be assigned before doMultiple, which may hand the save
									// over to onActivityResult after the picker closes.
									nameToSave = nameEditText.getText().toString();
									dismissDialog(SAVE_CONTACT);
									
									try
									{
										// A failing save is only logged, and no CONTACT_SAVED
										// dialog follows, because saveContact shows it only after
										// a successful write.
										doMultiple(SAVE_OPERATION);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}).setNegativeButton(org.lansavel.voip.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dismissDialog(SAVE_CONTACT);
						}
					}).create();
			break;
		}
		case PRESENCE_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_title);
			builder.setMessage(R.string.general_error_msg);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok, null);
			dialog = builder.create();
			break;
		}
		case CONTACT_SAVED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.contact_saved);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(CONTACT_SAVED);
						}
					});
			dialog = builder.create();
			break;
		}
		case GENERAL_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.general_error_msg);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The captured id is always GENERAL_ERROR inside this case.
					dismissDialog(id);
				}
			});
			dialog = builder.create();
			break;
		}
		// All three options cases build the same list. The labels are taken from options when the
		// dialog is first created.
		case CONTACT_OPTIONS: {
			String[] dialogOptions = getDialogOptions();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(currentPerson.getName());
			builder.setCancelable(true);

			builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// The clicked position picks the DialogOption at the same index in options.
					PersonBaseActivity.this.processOptDialog(id);
					dialog.dismiss();
				}

			});
			dialog = builder.create();
			break;
		}
		case CONTACT_OPTIONS_ADD_PRESENCE: {
			String[] dialogOptions = getDialogOptions();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(currentPerson.getName());
			builder.setCancelable(true);

			builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					PersonBaseActivity.this.processOptDialog(id);
					dialog.dismiss();
				}

			});
			dialog = builder.create();
			break;
		}
		case CONTACT_OPTIONS_REMOVE_PRESENCE: {
			String[] dialogOptions = getDialogOptions();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(currentPerson.getName());
			builder.setCancelable(true);

			builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					PersonBaseActivity.this.processOptDialog(id);
					dialog.dismiss();
				}

			});
			dialog = builder.create();
			break;
		}

		case DELETE:
			// The dialog is reused, so Yes deletes the person selected when it is pressed.
			String message = this.getString(R.string.delete_entry);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.delete)
					.setMessage(message).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
									// The splash stays up while the PBX request runs.
									// BroadsoftManager reports back through update(), which
									// refreshes the splash or shows an error.
									start(ConnectionSplash.class);
									ConfigInterface config = ConfigInterface
											.getInstance();		

									BroadsoftManager manager = BroadsoftManager.getManager();
									// The port setting is parsed with Integer.parseInt, so a
									// non-numeric value throws NumberFormatException inside this
									// click handler.
									BroadsoftConfiguration configuration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
											config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
									
									// The entry to delete is identified by the person's name and
									// id.
									manager.modifyPbx(ApplicationContext.get(), configuration, new PersonalPhoneListDelete(currentPerson.getName(), currentPerson.getId()), PersonBaseActivity.this );
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before every show of a managed dialog, so a reused SAVE_CONTACT dialog shows the
	 * current person's name rather than the first one's.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SAVE_CONTACT: {
			EditText nameEditText = (EditText) dialog
					.findViewById(R.id.username_edit);
			 nameEditText.setText(currentPerson.getName());
			break;
		}
		case DELETE: {
			String message = this.getString(R.string.delete_entry);
			((AlertDialog) dialog).setMessage(message);
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * Requires a non-null currentPerson. Example: a person with only an extension has one number,
	 * so the action runs at once on it; a person with a number and a mobile has two, so
	 * NumbersActivity opens with both. With no numbers at all, nothing happens.
	 */
	private void doMultiple(int operationCode) {
		Vector<String>[] numbersTypes = getNumbers();
		if (numbersTypes[0].size() == 1) {
			switch (operationCode) {
			case CALL_OPERATION:
				callDelegator.call(numbersTypes[0].elementAt(0));
				break;
			case COPY_OPERATION:
				start(ConnectionSplash.class);
				ConfigInterface config = ConfigInterface
						.getInstance();		
				BroadsoftManager manager = BroadsoftManager.getManager();
				BroadsoftConfiguration configuration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
						config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
				
				// Results arrive later through update(), which shows GENERAL_ERROR on a PBX_MODIFY
				// error.
				manager.modifyPbx(ApplicationContext.get(), configuration, new PersonalPhoneListAdd(currentPerson.getName(), numbersTypes[0].elementAt(0)), this );
				break;
			case SMS_OPERATION:
				callDelegator.sms(numbersTypes[0].elementAt(0));
				break;
			case SAVE_OPERATION:
				try {
					saveContact(nameToSave, numbersTypes[0].elementAt(0), this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			default:
				break;
			}
		} else {
			if (numbersTypes[0].size() > 0) {
				String[] numbers = new String[numbersTypes[0].size()];
				// Both arrays have the same size, because add() always appends to the two vectors
				// together.
				String[] types = new String[numbersTypes[1].size()];
				numbersTypes[0].toArray(numbers);
				numbersTypes[1].toArray(types);
				// The operation code travels as the request code, so the picked number can be
				// routed to the right action later.
				prepareMultiNumberDialog(types, numbers, operationCode);
			}
		}
	}

	private void call() {
		doMultiple(CALL_OPERATION);
	}

	/**
	 * Skips null or empty numbers, so numbers and types stay parallel and only usable entries
	 * reach the picker.
	 */
	private void add(Vector<String> numbers, String number,
			Vector<String> types, String type) {
		if ((number != null) && (number.length() > 0)) {
			numbers.add(number);
			types.add(type);
		}
	}

	/**
	 * Returns the pair as {numbers, types}. The order here (main number, then extension, then
	 * mobile) is the order shown in the picker.
	 */
	private Vector<String>[] getNumbers() {
		Vector<String> numbers = new Vector<String>();
		Vector<String> types = new Vector<String>();
		add(numbers, currentPerson.getNumber(), types, getString(R.string.number));
		add(numbers, currentPerson.getExtension(), types, getString(R.string.extention));
		add(numbers, currentPerson.getMobile(), types, getString(R.string.mobile));
		Vector<String>[] numbersTypes = new Vector[] { numbers, types };
		return numbersTypes;
	}

	private void sendSMS() {
		doMultiple(SMS_OPERATION);
	}
	
	protected void toPersonalDirectory()
	{
		doMultiple(COPY_OPERATION);
	}

	/**
	 * CONTACT_SAVED is shown only if PhoneContactUtils returns without throwing.
	 */
	private void saveContact(String strName, String strNumber, Context cnt)throws Exception {
		PhoneContactUtils.saveContact(this, strName, strNumber);
		showDialog(CONTACT_SAVED);
	}

	/**
	 * Labels come out in the same order as options, so dialog indices match list positions.
	 */
	protected String[] getDialogOptions() {
		int length = this.options.size();
		String[] sOptions = new String[length];
		for (int i = 0; i < length; i++)
			sOptions[i] = this.options.get(i).getLabel();
		return sOptions;
	}

	/**
	 * Always returns true. An index outside options throws from Vector.get.
	 */
	protected boolean processOptDialog(int id) {
		boolean consumed = true;
		DialogOption option = this.options.get(id);
		option.onClick();
		return consumed;
	}

	/**
	 * Returns true so the long click is consumed. With no currentPerson set, onCreateDialog builds
	 * no options dialog.
	 */
	public boolean onLongClick(View view) {
		showDialog(CONTACT_OPTIONS);
		return true;
	}

	private void prepareMultiNumberDialog(String[] types, String[] number,
			int code) {
		Intent intent = new Intent(this, NumbersActivity.class);
		intent.putExtra(EXTRA_OPTIONS, types);
		intent.putExtra(EXTRA_NUMBERS, number);
		// Person has to be Serializable or Parcelable for this putExtra overload to compile.
		intent.putExtra("EXTRA_PERSON", currentPerson);
		startActivityForResult(intent, code);
	}

	/**
	 * Only the four operation codes read the "number" extra. A cancelled picker or a missing
	 * number does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String number = null;
			if (CALL_OPERATION == requestCode || SMS_OPERATION == requestCode || COPY_OPERATION == requestCode || SAVE_OPERATION == requestCode) {
				number = data.getStringExtra("number");
			}
			if (number != null) {
				switch (requestCode) {
				case CALL_OPERATION:
					callDelegator.call(number);
					break;
				case COPY_OPERATION:
					// Builds a fresh Person whose name is "Last First", e.g. last name "Smith" and
					// first name "Ann" give "Smith Ann". Only that name and the picked number are
					// sent to the PBX.
					Person person = new Person();
					person.setName(currentPerson.getLastName() + ' '
							+ currentPerson.getFirstName());
					
					person.setLastName(currentPerson.getLastName());
					person.setFirstName(currentPerson.getFirstName());
					person.setNumber(number);
					
					start(ConnectionSplash.class);
					ConfigInterface config = ConfigInterface
							.getInstance();		

					BroadsoftManager manager = BroadsoftManager.getManager();
					BroadsoftConfiguration configuration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
							config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
					
					manager.modifyPbx(ApplicationContext.get(), configuration, new PersonalPhoneListAdd(person.getName(), person.getNumber()), this );
							
					break;
				case SMS_OPERATION:
					callDelegator.sms(number);
					break;
				case SAVE_OPERATION:
					try 
					{
						saveContact(nameToSave, number, this);
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				default:
					break;
				}
			}
		}
	}

	/**
	 * May be called off the main thread, so all handling moves to the UI thread before any dialog
	 * is shown. data must be a BsMessage, or the cast throws on the UI thread.
	 */
	public void update(Observable arg0, final Object data) {
		runOnUiThread(new Runnable() {
			public void run() {
				BsMessage pv = (BsMessage) data;
				if (pv.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {
					if (pv.getMessageType() == BsMessage.MessageType.ERROR) {
						showDialog(GENERAL_ERROR);
					}
				}
				if (pv.getServiceType() == BsMessage.ServiceType.PBX_GET) {
					if (pv.getMessageType() == BsMessage.MessageType.ERROR) {
						// The splash is notified on both failure and success of a directory fetch.
						// Only success records the sync time.
						ConnectionSplashManager.getInstance().notifySplash();
						showDialog(SYNC_FAILED);
					}
					if (pv.getMessageType() == BsMessage.MessageType.SUCCESS) {
						AppState.getInstance().setDirectoriesSyncTime(System.currentTimeMillis());
						ConnectionSplashManager.getInstance().notifySplash();
					}
				}
			};
		});
	}
	
	
	
	// Sample XMPP Service code	
	private XMPPConnectionMode connectionMode;
	/**
	 * These XMPP fields are written only by the handler, so all writes happen on the main thread.
	 */
	private XMPPPresenceMode ownPresence;
	private String ownStatus;
	private IXMPPService xmppService;
	private volatile boolean xmppBound;
    private Bitmap ownAvatar;	
    
    /**
     * The person's email address is used as the chat address. An empty or blank address stops the
     * invitation before any service work.
     */
    private void sendInvitation()
    {
    	String invitedJid = currentPerson.getEmailAddress();

    	if (invitedJid == null || invitedJid.trim().length() <= 0)
    	{ 	 
    		Toast.makeText(this, "No Email for this contact.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// xmppService is null until onServiceConnected runs, after the first try has bound the
    	// service, and again after onServiceDisconnected.
    	if (xmppService != null) {
        	try {
				xmppService.inviteBuddy(invitedJid);
	    		Toast.makeText(this, "Buddy invitation sent", Toast.LENGTH_LONG).show();
			} catch (RemoteException e) {
	    		Toast.makeText(this, "Error sending invitation:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
    	}
    	else
    	{
    		// The first attempt only starts binding, which completes asynchronously, so the user
    		// has to press again once onServiceConnected has run.
    		connectWithXMPPService();
    		Toast.makeText(this, "XMPP Service still not bound. Try again in a few seconds.", Toast.LENGTH_LONG).show();
    	}
	}
    
    private String invitedJid;

	/**
	 * bindService is called from an AsyncTask background thread. If no XMPP settings are stored,
	 * nothing is bound and xmppService stays null.
	 */
	private void connectWithXMPPService() {
		final Context activity = this;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				Intent xmppSvc = new Intent(activity, XMPPService.class);
				XMPPSettings settings = XMPPSettings.getSettings(PreferenceManager
						.getDefaultSharedPreferences(activity));
				if (settings == null) {
 		    		MmxLog.d("PersonBaseActivity: connectWithXMPPService: zero configuration - no binding to the service");
				} else {
					// Settings travel as Intent extras, so the service receives its configuration
					// with the bind request.
					settings.putExtras(xmppSvc);
					xmppBound = activity.bindService(xmppSvc, serviceConnection,
							Context.BIND_AUTO_CREATE);
					if (!xmppBound) {
						Log.e("XMPP",
								"SampleActivity.connect.doInBackground: Could not bind to XMPPService");
					}
				}
				return null;
			}
		}.execute();
	}

    /**
     * Registering xmppCallback on connect lets the service push roster and status changes.
     * Disconnecting clears xmppService, so the next invitation binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppService = IXMPPService.Stub.asInterface(service);
			try {
				xmppService.registerCallback(xmppCallback);
			} catch (RemoteException e) {
				Log.e("XMPP",
						"SampleActivity.serviceConnection.onServiceConnected: Could not register XMPPServiceCallback");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;
		}
	};

	
	/**
	 * These methods run on binder threads. Each one that matters posts a Message to handler
	 * instead of touching fields directly; the empty ones ignore their events.
	 */
	private IXMPPServiceCallback xmppCallback = new IXMPPServiceCallback.Stub() {

		@Override
		public void update() throws RemoteException {
		}

		@Override
		public void updateContact(Contact contact, boolean isNewContact)
				throws RemoteException {
			// arg1 carries the new-contact flag as 1 or 0, and the handler turns it back into a
			// boolean.
			Message.obtain(handler, MESSAGE_UPDATE,
					isNewContact ? 1 : 0, 0, contact).sendToTarget();
		}

		@Override
		public void invalidateContacts(Roster roster)
				throws RemoteException {
			Message.obtain(handler, MESSAGE_INVALIDATE,
					roster).sendToTarget();
		}

		@Override
		public void invalidateAvatars() throws RemoteException {
		}

		@Override
		public void invalidate() throws RemoteException {
		}

		@Override
		public void connectionMode(XMPPConnectionMode connectionMode)
				throws RemoteException {
			Message.obtain(handler, MESSAGE_CONNECTION_MODE,
					connectionMode).sendToTarget();
		}

		@Override
		public void ownStatusUpdate(String newStatus)
				throws RemoteException {
			Message.obtain(handler, MESSAGE_OWN_STATUS, newStatus)
					.sendToTarget();
		}

		@Override
		public void ownPresenceUpdate(XMPPPresenceMode newPresence)
				throws RemoteException {
			Message.obtain(handler, MESSAGE_OWN_PRESENCE,
					newPresence).sendToTarget();
		}

		@Override
		public void changedSettings(XMPPSettings xmppSettings)
				throws RemoteException {
		}

		@Override
		public void updateAvatar(String jid) throws RemoteException {
		}		

		
		@Override
		public void ownAvatarUpdate() throws RemoteException {
		}

		public void ownAvatarUpdate(
				Bitmap icon)
				throws RemoteException {
	    	Message.obtain(handler, MESSAGE_OWN_AVATAR,
	    			icon).sendToTarget();
		}

        @Override
        public void receivedError(String errorMsg)
                throws RemoteException {
            Message.obtain(handler, MESSAGE_ERROR, errorMsg).sendToTarget();
        }
    };



	private String ownJid = null;
	/**
	 * Starts as an empty roster and is replaced wholesale by each MESSAGE_INVALIDATE.
	 */
	private Roster roster = new Roster(ownJid);

	/**
	 * Built during activity construction on the main thread, so every message below is handled
	 * there.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			Contact contact;
			switch (msg.what) {
			case MESSAGE_UPDATE:
				contact = (Contact) msg.obj;
				boolean newContact = msg.arg1 == 1;
				roster.update(contact, newContact);
				// The match compares bare addresses case-insensitively. Both subscription flags
				// being set means the subscription is mutual, which is when the buddy counts as
				// added.
				if (ChatUtils.equalsCaseInsensitiveBareAddress(
						contact.bareJid, invitedJid)) {
					if (contact.to && contact.from) {
						Toast.makeText(ApplicationContext.get(), "Buddy added:\n" + invitedJid, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MESSAGE_INVALIDATE:
				roster = (Roster) msg.obj;
				break;
			case MESSAGE_CONNECTION_MODE:
				PersonBaseActivity.this.connectionMode = (XMPPConnectionMode) msg.obj;
				break;
			case MESSAGE_OWN_STATUS:
				PersonBaseActivity.this.ownStatus = (String) msg.obj;
				break;
			case MESSAGE_OWN_PRESENCE:
				PersonBaseActivity.this.ownPresence = (XMPPPresenceMode) msg.obj;
				break;
			case MESSAGE_OWN_AVATAR:
				PersonBaseActivity.this.ownAvatar = (Bitmap) msg.obj;
				break;

			case MESSAGE_ERROR:
				String error = (String) msg.obj;
				Log.e("XMPP", "SampleActivity.handleMessage.MESSAGE_ERROR: "
						+ error);
				// A null error is replaced so the toast always has text.
				if (error == null)
					error = "unknown error";
				Toast.makeText(ApplicationContext.get(),
						error, Toast.LENGTH_LONG).show();
				break;
			default:
				Log.e("XMPP", String.format(
						"SampleActivity.handleMessage: Unknown message type %d",
						msg.what));
				// Returning false hands unknown codes on to Handler.handleMessage.
				handled = false;
			}
			return handled;
		}
	});    
}
