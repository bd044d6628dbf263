/*
 * Signs in to an XMPP server and passes roster and presence changes on to the registered
 * callbacks. onBind and onStartCommand hand the intent's settings to signIn, which queues a job on
 * the single worker thread that drops any old connection, builds a Smack TCP connection, logs in,
 * loads the roster and sends the whole roster to every callback. From then on the Smack roster
 * listener turns added, changed and deleted entries and presence changes into updateContact or
 * invalidateContacts calls. mMode and mConnection are shared by binder threads, the worker and
 * Smack's listener threads, and a callback that throws RemoteException is dropped from the list.
 */
package org.lansavel.Chat.XMPP;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.lansavel.util.MmxLog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Signs in to the XMPP server with the settings it is bound or started with, keeps the roster and
 * each buddy's presence, and tells the registered callbacks when they change. The network work runs
 * on the service's own thread.
 */
public class XMPPService extends Service {

	/**
	 * Iteration works on a snapshot, so the loops below can remove a failing callback while they
	 * walk the list without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<IXMPPServiceCallback> mCallbacks = new CopyOnWriteArrayList<IXMPPServiceCallback>();
	/**
	 * One thread runs sign-in, invite and disconnect jobs one at a time in the order they were
	 * queued, so a disconnect queued by onDestroy runs after any sign-in queued before it.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private XMPPSettings mSettings;
	/**
	 * Written on the worker and read from binder and Smack listener threads; it stays null until
	 * the first login succeeds.
	 */
	private volatile XMPPTCPConnection mConnection;
	private volatile XMPPConnectionMode mMode = XMPPConnectionMode.OFFLINE;

	private final IXMPPService.Stub mBinder = new IXMPPService.Stub() {

		public void registerCallback(final IXMPPServiceCallback callback) {
			// The callback is added at once, so a sign-in already running on the worker also
			// reports its later changes to it.
			mCallbacks.add(callback);
			// The newcomer learns the state at once, the rest as it changes.
			mWorker.execute(new Runnable() {
				public void run() {
					try {
						callback.connectionMode(mMode);
						if (mMode == XMPPConnectionMode.ONLINE) {
							// The roster is sent only when ONLINE, because roster() needs both
							// mConnection and mSettings to be set.
							callback.invalidateContacts(roster());
						}
					} catch (RemoteException e) {
						mCallbacks.remove(callback);
					}
				}
			});
		}

		public void inviteBuddy(final String jid) throws RemoteException {
			// This is checked on the caller's thread, so a call made while signed out fails at
			// once with the exception and gets no receivedError.
			if (mConnection == null || !mConnection.isAuthenticated()) {
				throw new RemoteException("Not signed in to the chat server");
			}
			mWorker.execute(new Runnable() {
				public void run() {
					try {
						// Adds the bare JID with no name and no groups and asks it for a
						// subscription; any failure reaches every callback through error.
						org.jivesoftware.smack.roster.Roster.getInstanceFor(mConnection)
								.createItemAndRequestSubscription(JidCreate.bareFrom(jid), null, null);
					} catch (Exception e) {
						MmxLog.w("XMPPService: inviteBuddy: " + e);
						error(e.getMessage());
					}
				}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding signs in only when the intent carries settings: getSettings returns null when
		// there is no username extra, and signIn ignores null.
		signIn(XMPPSettings.getSettings(intent.getExtras()));
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			signIn(XMPPSettings.getSettings(intent.getExtras()));
		}
		// The null check above covers a start without an intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The disconnect is queued behind any pending jobs; shutdown still lets the queued jobs
		// run but takes no new ones.
		mWorker.execute(new Runnable() {
			public void run() {
				if (mConnection != null) {
					mConnection.disconnect();
					mConnection = null;
				}
			}
		});
		mWorker.shutdown();
	}

	/** Signs in with settings, unless signed in or signing in with them already. */
	private synchronized void signIn(final XMPPSettings settings) {
		// Settings are compared by JID alone, so "bob" at "host" counts as "bob@host" whatever its
		// password or port, and the same JID a second time does nothing.
		if (settings == null || (mSettings != null && settings.getJid().equals(mSettings.getJid()))) {
			return;
		}
		// This is set before the job runs, so a second call with the same JID while the first is
		// still connecting returns at once.
		mSettings = settings;
		mWorker.execute(new Runnable() {
			public void run() {
				if (mConnection != null) {
					mConnection.disconnect();
				}
				mode(XMPPConnectionMode.CONNECTING);
				try {
					XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
							.setUsernameAndPassword(settings.username, settings.password)
							.setXmppDomain(settings.host).setHost(settings.host).setPort(settings.port)
							.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build();
					XMPPTCPConnection connection = new XMPPTCPConnection(config);
					// The listener is attached before login so that it sees the roster as it
					// loads.
					org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).addRosterListener(mRosterListener);
					connection.connect().login();
					// This is set only after login succeeds, so inviteBuddy and the listener never
					// see a connection that has not logged in.
					mConnection = connection;
					// Blocks until the roster has arrived, so roster() below has the entries.
					org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).reloadAndWait();
					MmxLog.d("XMPPService: signed in as " + settings.getJid());
					mode(XMPPConnectionMode.ONLINE);
					Roster roster = roster();
					for (IXMPPServiceCallback callback : mCallbacks) {
						callback.invalidateContacts(roster);
					}
				} catch (Exception e) {
					// A failure in connect, login or the roster load sets OFFLINE and reports the
					// message to all callbacks.
					MmxLog.w("XMPPService: signIn: " + e);
					mode(XMPPConnectionMode.OFFLINE);
					error(e.getMessage());
				}
			}
		});
	}

	private final RosterListener mRosterListener = new RosterListener() {

		public void entriesAdded(Collection<Jid> addresses) {
			updated(addresses, true);
		}

		public void entriesUpdated(Collection<Jid> addresses) {
			updated(addresses, false);
		}

		// A deletion cannot travel in a Contact, so each callback gets the whole roster again.
		public void entriesDeleted(Collection<Jid> addresses) {
			if (mConnection == null) {
				return;
			}
			Roster roster = roster();
			for (IXMPPServiceCallback callback : mCallbacks) {
				try {
					callback.invalidateContacts(roster);
				} catch (RemoteException e) {
					mCallbacks.remove(callback);
				}
			}
		}

		public void presenceChanged(Presence presence) {
			// The sender's full JID is cut to its bare JID so that getEntry finds it; presence
			// from an address that is not on the roster is skipped in updated.
			updated(java.util.Collections.<Jid> singleton(presence.getFrom().asBareJid()), false);
		}
	};

	/** Tells the callbacks of the roster entries at addresses. */
	private void updated(Collection<Jid> addresses, boolean isNew) {
		// Before the first login there is no connection and nothing is sent.
		if (mConnection == null) {
			return;
		}
		org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(mConnection);
		for (Jid address : addresses) {
			RosterEntry entry = roster.getEntry(address.asBareJid());
			// An address with no roster entry is skipped.
			if (entry == null) {
				continue;
			}
			// All callbacks receive the same Contact object.
			Contact contact = contact(roster, entry);
			for (IXMPPServiceCallback callback : mCallbacks) {
				try {
					callback.updateContact(contact, isNew);
				} catch (RemoteException e) {
					mCallbacks.remove(callback);
				}
			}
		}
	}

	/** The whole roster as it stands. */
	private Roster roster() {
		Roster roster = new Roster(mSettings.getJid());
		org.jivesoftware.smack.roster.Roster smackRoster = org.jivesoftware.smack.roster.Roster.getInstanceFor(mConnection);
		for (RosterEntry entry : smackRoster.getEntries()) {
			roster.update(contact(smackRoster, entry), true);
		}
		return roster;
	}

	private static Contact contact(org.jivesoftware.smack.roster.Roster roster, RosterEntry entry) {
		BareJid jid = entry.getJid();
		Contact contact = new Contact(jid.toString());
		contact.name = entry.getName();
		RosterPacket.ItemType type = entry.getType();
		// The item type gives both flags: both sets to and from, to sets only to, from sets only
		// from, and any other type leaves both false.
		contact.to = type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to;
		contact.from = type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.from;
		contact.presence = presenceMode(roster.getPresence(jid));
		return contact;
	}

	static XMPPPresenceMode presenceMode(Presence presence) {
		// A missing or unavailable presence gives OFFLINE; INVISIBLE is never returned here.
		if (presence == null || !presence.isAvailable()) {
			return XMPPPresenceMode.OFFLINE;
		}
		switch (presence.getMode()) {
		case chat:
			return XMPPPresenceMode.CHAT;
		case away:
			return XMPPPresenceMode.AWAY;
		case xa:
			return XMPPPresenceMode.XA;
		case dnd:
			return XMPPPresenceMode.DND;
		// Any mode other than the four listed gives AVAILABLE.
		default:
			return XMPPPresenceMode.AVAILABLE;
		}
	}

	private void mode(XMPPConnectionMode mode) {
		// The mode is stored before anyone is told, so a callback that registers meanwhile reads
		// the new value.
		mMode = mode;
		for (IXMPPServiceCallback callback : mCallbacks) {
			try {
				callback.connectionMode(mode);
			} catch (RemoteException e) {
				mCallbacks.remove(callback);
			}
		}
	}

	/**
	 * message comes from an exception's getMessage and may be null.
	 */
	private void error(String message) {
		for (IXMPPServiceCallback callback : mCallbacks) {
			try {
				callback.receivedError(message);
			} catch (RemoteException e) {
				mCallbacks.remove(callback);
			}
		}
	}
}
