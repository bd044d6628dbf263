/*
 * Shows the configured XMPP account's contacts with presence icons. onCreate reads the settings
 * and, when there are some, binds XMPPService with the settings as intent extras. On connection it
 * registers a callback. Every callback that changes the list posts its work to the UI thread,
 * where it changes mRoster and notifies the adapter. The adapter reads mRoster afresh on every
 * call, so replacing the roster replaces the whole list.
 */
package org.lansavel.chatty;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.lansavel.util.MmxLog;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The buddy list: the buddies of the account in the XMPP settings, each with its presence, kept up
 * to date by XMPPService. Without settings it says that no account is configured.
 */
public class MainActivity extends ListActivity {

	/**
	 * Created with the activity and never replaced; it always reads the current mRoster.
	 */
	private final BuddyAdapter mAdapter = new BuddyAdapter();
	private TextView mEmpty;
	/**
	 * True only when bindService returned true; onDestroy unbinds only then, since unbinding a
	 * connection that was never bound throws IllegalArgumentException.
	 */
	private boolean mBound;
	/**
	 * Read and replaced only on the UI thread, because the field initializer runs there and every
	 * callback that touches it posts through runOnUiThread.
	 */
	private Roster mRoster = new Roster(null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(mAdapter);
		// The empty view has to sit in the layout to be drawn, so it is added to the list's parent
		// before setEmptyView shows it whenever the adapter has no rows.
		mEmpty = new TextView(this);
		mEmpty.setPadding(16, 16, 16, 16);
		((ViewGroup) getListView().getParent()).addView(mEmpty);
		getListView().setEmptyView(mEmpty);

		XMPPSettings settings = XMPPSettings.getSettings(PreferenceManager.getDefaultSharedPreferences(this));
		// With no settings nothing is bound, so mBound stays false and onDestroy skips unbinding.
		if (settings == null) {
			MmxLog.d("MainActivity: onCreate: no XMPP account");
			setTitle(R.string.main_activity_title);
			mEmpty.setText("No chat account is configured.");
			return;
		}
		setTitle(getString(R.string.main_activity_title_with_jid, settings.getJid()));
		mEmpty.setText(R.string.contacts_view_empty_message);
		Intent service = new Intent(this, XMPPService.class);
		// The service receives the account settings through the bind intent's extras.
		settings.putExtras(service);
		mBound = bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				// If this throws, the failure is only logged and no updates arrive, so the list
				// keeps its current content.
				IXMPPService.Stub.asInterface(binder).registerCallback(mCallback);
			} catch (RemoteException e) {
				MmxLog.w("MainActivity: could not register with XMPPService: " + e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** Called on the service's thread; the list changes on the UI thread. */
	private final IXMPPServiceCallback mCallback = new IXMPPServiceCallback.Stub() {

		public void update() {
		}

		// The roster changes before notifyDataSetChanged, so the redraw sees the new contact.
		public void updateContact(final Contact contact, final boolean isNewContact) {
			runOnUiThread(new Runnable() {
				public void run() {
					mRoster.update(contact, isNewContact);
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		public void invalidateContacts(final Roster roster) {
			runOnUiThread(new Runnable() {
				public void run() {
					// A null roster shows as an empty list, because contacts() then returns an
					// empty list.
					mRoster = roster;
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		public void invalidateAvatars() {
		}

		public void invalidate() {
		}

		public void connectionMode(XMPPConnectionMode connectionMode) {
		}

		public void ownStatusUpdate(String newStatus) {
		}

		public void ownPresenceUpdate(XMPPPresenceMode newPresence) {
		}

		public void changedSettings(XMPPSettings xmppSettings) {
		}

		public void updateAvatar(String jid) {
		}

		public void ownAvatarUpdate() {
		}

		// The error appears in the empty view, so it is visible only while the list has no rows.
		public void receivedError(final String errorMsg) {
			runOnUiThread(new Runnable() {
				public void run() {
					mEmpty.setText(errorMsg);
				}
			});
		}
	};

	/** The icon of a presence. */
	static int presenceIcon(XMPPPresenceMode presence) {
		// Any mode that is not listed, offline included, gets the offline icon.
		switch (presence) {
		case AVAILABLE:
			return R.drawable.presence_online;
		case CHAT:
			return R.drawable.presence_chat;
		case AWAY:
			return R.drawable.presence_away;
		case XA:
			return R.drawable.presence_xa;
		case DND:
			return R.drawable.presence_dnd;
		case INVISIBLE:
			return R.drawable.presence_invisible;
		default:
			return R.drawable.presence_offline;
		}
	}

	private class BuddyAdapter extends BaseAdapter {

		private List<Contact> contacts() {
			return mRoster != null ? mRoster.getContacts() : new ArrayList<Contact>();
		}

		public int getCount() {
			return contacts().size();
		}

		public Contact getItem(int position) {
			return contacts().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row still carries the previous contact's text and icon, so every
			// attribute is set again below.
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(MainActivity.this);
			Contact contact = getItem(position);
			row.setPadding(16, 16, 16, 16);
			row.setTextSize(18);
			row.setCompoundDrawablePadding(16);
			// Uses the name when it is non-null and non-empty; a contact named "" shows its bare
			// JID.
			row.setText(contact.name != null && contact.name.length() > 0 ? contact.name : contact.bareJid);
			row.setCompoundDrawablesWithIntrinsicBounds(presenceIcon(contact.presence), 0, 0, 0);
			row.setTag(contact);
			return row;
		}
	}
}
