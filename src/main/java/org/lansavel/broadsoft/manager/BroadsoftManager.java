/*
 * Single entry point for the user's PBX work, reached through getManager. A get or modify is
 * wrapped in a BsExecutor subclass, marked as executing, tracked in mPbxExecutors and run on a
 * cached thread pool. Its client listener writes the results into the Directory tables or the
 * service fields before the observer is told. Presence is a RegisteredExecutor whose state changes
 * land in mPresenceState, whose pushed updates PresenceSessionListener writes to the enterprise
 * table, and whose successes make PresenceListener resend the monitored list. setMonitoring writes
 * the flag locally first, then sends the whole list when registered.
 */
package org.lansavel.broadsoft.manager;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BsMessage.ServiceType;
import org.lansavel.broadsoft.manager.client.AbstractConnectedListener;
import org.lansavel.broadsoft.manager.client.ConnectedListener;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.manager.client.PbxModifyListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.parser.UserCallForwardingAlwaysParser;
import org.lansavel.broadsoft.parser.UserCallForwardingBusyParser;
import org.lansavel.broadsoft.parser.UserCallForwardingNoAnswerParser;
import org.lansavel.broadsoft.parser.UserCallingLineIDDeliveryBlockingParser;
import org.lansavel.broadsoft.parser.UserDoNotDisturbParser;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;
import org.lansavel.broadsoft.parser.UserSimultaneousRingPersonalParser;
import org.lansavel.broadsoft.parser.UserThirdPartyVoiceMailSupportParser;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.ModifyTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

/**
 * The entry to the user's PBX: gets and changes the user's services and personal phone list,
 * keeps the group directory, and watches the presence of monitored people. Each get or modify
 * runs on a session of its own; presence keeps a registered session open. The services that the
 * last get brought are kept here.
 */
public class BroadsoftManager {

	/**
	 * Presence registration goes NOT_REGISTERED, REGISTERING, REGISTERED, and the executor's
	 * setRegistrationState moves it.
	 */
	public enum RegistrationState {
		NOT_REGISTERED,
		REGISTERING,
		REGISTERED,
		UNREGISTERING
	}

	/** offhook and dnd of a monitored person whose presence is not known. */
	static final int PRESENCE_UNKNOWN = -1;

	/**
	 * Built eagerly when the class loads, so getManager needs no lock.
	 */
	private static final BroadsoftManager MANAGER = new BroadsoftManager();

	/**
	 * The pool makes threads as needed, so a long presence session does not hold up gets and
	 * modifies.
	 */
	private final ExecutorService mExecutorService = Executors.newCachedThreadPool();
	/**
	 * Submitted gets and modifies; isExecuting prunes the finished ones.
	 */
	private final List<BsExecutor> mPbxExecutors = new CopyOnWriteArrayList<BsExecutor>();
	/**
	 * A single listener outlives registrations, so presence observers stay attached across
	 * re-registering.
	 */
	private final PresenceListener mPresenceListener = new PresenceListener();
	/**
	 * Written from the executor thread in setRegistrationState and read without a lock, hence
	 * volatile.
	 */
	private volatile RegistrationState mPresenceState = RegistrationState.NOT_REGISTERED;
	/**
	 * Guarded by this; it stays set after unregistering until the next registerForPresence
	 * replaces it.
	 */
	private RegisteredExecutor mPresenceExecutor;
	/**
	 * Context of the last registerForPresence, used by the session listener threads to open the
	 * enterprise table.
	 */
	private Context mPresenceContext;
	/**
	 * Fixed at false, so isSecure always returns false.
	 */
	private final boolean mSecure = false;

	/**
	 * These start as new objects, so the getters return non-null values before any get or set.
	 */
	private RemoteOffice mRemoteOffice = new RemoteOffice();
	private DoNotDisturb mDoNotDisturb = new DoNotDisturb();
	private CallForwardingAlways mCallForwardingAlways = new CallForwardingAlways();
	private SimultaneousRingPersonal mSimultaneousRingPersonal = new SimultaneousRingPersonal();

	private BroadsoftManager() {
	}

	public static BroadsoftManager getManager() {
		return MANAGER;
	}

	/**
	 * Whether the sessions use TLS.
	 */
	public boolean isSecure() {
		return mSecure;
	}

	/**
	 * True while a get or a modify runs.
	 */
	public boolean isExecuting() {
		// Returns true at the first executor still running. Finished executors met before it are
		// removed on the way; the copy-on-write list iterates over a snapshot, so removing during
		// the loop does not disturb it.
		for (BsExecutor executor : mPbxExecutors) {
			if (executor.isExecuting()) {
				return true;
			}
			mPbxExecutors.remove(executor);
		}
		return false;
	}

	private void submit(BsExecutor executor) {
		// Marked before submitting, so an isExecuting call made before the thread starts already
		// counts it and does not prune it.
		executor.setExecuting(true);
		mPbxExecutors.add(executor);
		mExecutorService.submit(executor);
	}

	/**
	 * Gets services from the server. The services land here and the directories in their tables
	 * before the observer hears SUCCESS (PBX_GET).
	 */
	public void getPbx(Context context, BroadsoftConfiguration configuration,
			Set<PbxGetListener.PbxService> services, Observer observer) {
		// The client's callbacks run on the pool thread and write to the database there.
		submit(new PbxGetExecutor(context, configuration, services, new PbxGetClient(context, observer)));
	}

	/**
	 * Sends a change to the server; the observer hears SUCCESS (PBX_MODIFY) once it is done.
	 */
	public void modifyPbx(Context context, BroadsoftConfiguration configuration, ModifyRequest request,
			Observer observer) {
		submit(new PbxModifyExecutor(context, configuration, Arrays.asList(request),
				new PbxModifyClient(context, observer)));
	}

	// The PBX services of the last get, and of the user's changes

	public synchronized RemoteOffice getRemoteOffice() {
		// Getters return the held object itself, and setters replace the whole object under the
		// same lock.
		return mRemoteOffice;
	}

	public synchronized void setRemoteOffice(RemoteOffice remoteOffice) {
		mRemoteOffice = remoteOffice;
	}

	public synchronized DoNotDisturb getDoNotDisturb() {
		return mDoNotDisturb;
	}

	public synchronized void setDoNotDisturb(DoNotDisturb doNotDisturb) {
		mDoNotDisturb = doNotDisturb;
	}

	public synchronized CallForwardingAlways getCallForwardingAlways() {
		return mCallForwardingAlways;
	}

	public synchronized void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) {
		mCallForwardingAlways = callForwardingAlways;
	}

	public synchronized SimultaneousRingPersonal getSimultaneousRingPersonal() {
		return mSimultaneousRingPersonal;
	}

	public synchronized void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) {
		mSimultaneousRingPersonal = simultaneousRingPersonal;
	}

	// Presence

	public boolean isRegisteredForPresence() {
		// A volatile read with no lock, so the state may change right after it returns.
		return mPresenceState == RegistrationState.REGISTERED;
	}

	public void addPresenceObserver(Observer observer) {
		mPresenceListener.addObserver(observer);
	}

	public void removePresenceObserver(Observer observer) {
		mPresenceListener.deleteObserver(observer);
	}

	/**
	 * Registers a presence session, unless one is registered or registering. Once registered,
	 * the server is told whom to monitor and pushes their hook and DND state.
	 */
	public void registerForPresence(Context context, BroadsoftConfiguration configuration) {
		final RegisteredExecutor executor;
		// Checking and setting REGISTERING under one lock means two concurrent calls start only
		// one executor; the submit itself happens outside the lock.
		synchronized (this) {
			if (mPresenceState == RegistrationState.REGISTERED
					|| mPresenceState == RegistrationState.REGISTERING) {
				return;
			}
			mPresenceState = RegistrationState.REGISTERING;
			mPresenceContext = context;
			executor = new RegisteredExecutor(context, configuration,
					RegisterAuthentication.UserType.ATTENDANT_CONSOLE, mPresenceListener) {
				@Override
				void setRegistrationState(RegistrationState regState) {
					MmxLog.d("BroadsoftManager: presence: " + regState);
					// Called from the executor thread; each change lands in mPresenceState, which
					// isRegisteredForPresence reads.
					mPresenceState = regState;
					if (regState == RegistrationState.NOT_REGISTERED && BsContext.isInitialized()) {
						// Once registration is lost, all stored presence goes back to unknown, so
						// stale icons are not shown; this is skipped while BsContext is
						// uninitialized.
						Directories.setPresence(PRESENCE_UNKNOWN);
					}
				}

				@Override
				SessionListener createListener() {
					// Bound to this executor, so a session error can disconnect this registration.
					return new PresenceSessionListener(this);
				}
			};
			mPresenceExecutor = executor;
		}
		mExecutorService.submit(executor);
	}

	public void unregisterFromPresence() {
		RegisteredExecutor executor;
		synchronized (this) {
			// Only a REGISTERED session is ended; a call made while REGISTERING returns without
			// doing anything.
			if (mPresenceState != RegistrationState.REGISTERED || mPresenceExecutor == null) {
				return;
			}
			executor = mPresenceExecutor;
		}
		executor.disconnectAndUpdateState();
		// Tells presence observers of the change. PresenceListener resends the monitored list only
		// if the state still reads REGISTERED.
		mPresenceListener.onSuccess();
	}

	public void startMonitoringPresence(Context context, String userId, Observer observer) {
		setMonitoring(context, userId, 1, observer);
	}

	public void stopMonitoringPresence(Context context, String userId, Observer observer) {
		setMonitoring(context, userId, 0, observer);
	}

	/**
	 * Marks userId as monitored or not and, when registered, tells the server the new list; the
	 * observer hears the outcome (PRESENCE).
	 */
	private void setMonitoring(Context context, String userId, int monitoring, Observer observer) {
		// The local row changes even when not registered. offhook and dnd reset to -1, so the old
		// state is not shown until the server pushes new values.
		Directory directory = new Directory(context, Directories.ENTERPRISE_TABLE_NAME).open();
		try {
			ContentValues values = new ContentValues();
			values.put("monitoring", monitoring);
			values.put("offhook", PRESENCE_UNKNOWN);
			values.put("dnd", PRESENCE_UNKNOWN);
			directory.update(values, "userId=?", new String[] { userId });
		} finally {
			directory.close();
		}
		AbstractConnectedListener listener = new AbstractConnectedListener(observer, ServiceType.PRESENCE) {
		};
		// Without registration the local write is the whole change, and the observer hears success
		// at once.
		if (isRegisteredForPresence()) {
			sendMonitoredUsers(context, listener);
		} else {
			listener.onSuccess();
		}
	}

	/**
	 * Sends the monitored people of the group directory on the presence session.
	 */
	private void sendMonitoredUsers(Context context, final ConnectedListener listener) {
		Session session;
		synchronized (this) {
			// The session is read under the lock because registerForPresence replaces
			// mPresenceExecutor.
			session = mPresenceExecutor != null ? mPresenceExecutor.mSession : null;
		}
		// With no live session the listener hears an IO error and nothing is sent.
		if (session == null || !session.isConnected()) {
			listener.onError(new BSError("IO", "not registered"));
			return;
		}
		Directory directory = new Directory(context, Directories.ENTERPRISE_TABLE_NAME).open();
		final List<String> userIds;
		try {
			// The whole current list is sent, not just the changed id, and it is read now and
			// captured for getBody.
			userIds = directory.getMonitoredUserIds();
		} finally {
			directory.close();
		}
		ModifyRequest request = new ModifyRequest() {
			@Override
			public ModifyRequestType getRequestType() {
				return ModifyRequestType.MONITORING_USERS;
			}

			@Override
			public String getCommandType() {
				return "MonitoringUsersRequest";
			}

			@Override
			protected String getBody() {
				// One monitoredUserId element per id, in table order; an empty list gives an empty
				// body.
				StringBuilder body = new StringBuilder();
				for (String userId : userIds) {
					body.append(BsContext.element("monitoredUserId", userId));
				}
				return body.toString();
			}
		};
		ModifyTransaction transaction = new ModifyTransaction(0, new ITransactionListener() {
			public void onProcessing(Transaction transaction) {
			}

			public void onTransactionStep(Transaction transaction) {
			}

			// Success or the transaction's error is passed to the caller's listener only when the
			// transaction ends.
			public void onTerminated(Transaction transaction) {
				if (transaction.getError() != null) {
					listener.onError(transaction.getError());
				} else {
					listener.onSuccess();
				}
			}
		});
		transaction.setCommands(Arrays.asList(request));
		session.executeTransaction(transaction);
	}

	/**
	 * The observers of presence hear each change of registration and each pushed update.
	 */
	private class PresenceListener extends AbstractConnectedListener {
		PresenceListener() {
			// Starts with no observer; observers join through addPresenceObserver.
			super(null, ServiceType.PRESENCE);
		}

		@Override
		public void onSuccess() {
			// Observers hear first; then, while registered, the monitored list is sent again, and
			// only a failure of that send reaches presence observers, through
			// mPresenceListener.onError.
			super.onSuccess();
			if (isRegisteredForPresence()) {
				sendMonitoredUsers(mPresenceContext, new AbstractConnectedListener(null, ServiceType.PRESENCE) {
					@Override
					public void onError(BSError error) {
						mPresenceListener.onError(error);
					}
				});
			}
		}

		void onPresenceChanged() {
			// Carries no error; observers re-read the enterprise table for the new values.
			notify(BsMessage.MessageType.SUCCESS, null);
		}
	}

	/**
	 * Keeps the pushed hook and DND state of monitored people in the group directory; a lost
	 * session ends the registration with its error.
	 */
	private class PresenceSessionListener extends SessionListener {
		private static final String PRESENCE_UPDATE = "presenceUpdate";
		private final RegisteredExecutor mExecutor;

		PresenceSessionListener(RegisteredExecutor executor) {
			mExecutor = executor;
		}

		@Override
		public void registerListeners(OCIParser parser) {
			parser.registerListener(PRESENCE_UPDATE, this);
		}

		@Override
		public void unregisterListeners(OCIParser parser) {
			parser.unregisterListener(PRESENCE_UPDATE, this);
		}

		@Override
		public void onCommand(String tag, Parsable parsable) {
			// Any payload that is not an UpdateEvent is ignored.
			if (!(parsable instanceof UpdateEvent)) {
				return;
			}
			UpdateEvent event = (UpdateEvent) parsable;
			Directory directory = new Directory(mPresenceContext, Directories.ENTERPRISE_TABLE_NAME).open();
			try {
				ContentValues values = new ContentValues();
				values.put("offhook", event.isOffHook() ? 1 : 0);
				values.put("dnd", event.isDnd() ? 1 : 0);
				// Limited to monitoring=1, so a push for someone no longer monitored changes no
				// row; offhook and dnd become 1 or 0, never -1.
				directory.update(values, "userId=? AND monitoring=1", new String[] { event.getUserId() });
			} finally {
				directory.close();
			}
			// Observers are told after the write, so a re-query sees the new values.
			mPresenceListener.onPresenceChanged();
		}

		@Override
		public void onErrorReceived(BSError error) {
			// Errors while not REGISTERED are ignored here; a registered session is disconnected
			// with this error.
			if (mPresenceState == RegistrationState.REGISTERED) {
				mExecutor.disconnectAndUpdateState(error);
			}
		}
	}

	/**
	 * Keeps what a get brings, then tells the observer.
	 */
	private class PbxGetClient extends AbstractConnectedListener implements PbxGetListener {
		private final Context mContext;

		PbxGetClient(Context context, Observer observer) {
			super(observer, ServiceType.PBX_GET);
			mContext = context;
		}

		public void onPersonalPhoneListList(List<UserPersonalPhoneListListParser.Entry> elements) {
			List<Person> people = new ArrayList<Person>();
			for (UserPersonalPhoneListListParser.Entry entry : elements) {
				// Personal list entries carry only a name and a number.
				people.add(new Person(entry.getName(), entry.getPhoneNumber()));
			}
			replace(Directories.PERSONAL_TABLE_NAME, people);
		}

		public void onPhoneDirectoryList(List<UserPhoneDirectoryListParser.Element> elements) {
			List<Person> people = new ArrayList<Person>();
			for (UserPhoneDirectoryListParser.Element element : elements) {
				Person person = new Person(element.getName(), element.getNumber());
				person.setFirstName(element.getFirstName());
				person.setLastName(element.getLastName());
				person.setExtension(element.getExtension());
				person.setMobile(element.getMobile());
				person.setEmailAddress(element.getEmailAddress());
				person.setDepartment(element.getDepartment());
				person.setUserId(element.getUserId());
				person.setTitle(element.getTitle());
				// Each row is stamped with the time of this fetch.
				person.setDate(System.currentTimeMillis());
				people.add(person);
			}
			replace(Directories.ENTERPRISE_TABLE_NAME, people);
		}

		/**
		 * replaceAll keeps monitoring flags by userId, which matters only for the enterprise
		 * table.
		 */
		private void replace(String table, List<Person> people) {
			Directory directory = new Directory(mContext, table).open();
			try {
				directory.replaceAll(people);
			} finally {
				directory.close();
			}
		}

		public void onRemoteOffice(RemoteOffice remoteOffice) {
			setRemoteOffice(remoteOffice);
		}

		public void onCallForwardingAlways(UserCallForwardingAlwaysParser parser) {
			CallForwardingAlways callForwardingAlways = new CallForwardingAlways();
			callForwardingAlways.setActive(parser.isActive());
			callForwardingAlways.setForwardToPhoneNumber(parser.forwardToPhoneNumber());
			callForwardingAlways.setRingSplashActive(parser.isRingSplashActive());
			setCallForwardingAlways(callForwardingAlways);
		}

		public void onDoNotDisturb(UserDoNotDisturbParser parser) {
			DoNotDisturb doNotDisturb = new DoNotDisturb();
			doNotDisturb.setActive(parser.isActive());
			doNotDisturb.setRingSplash(parser.ringSplash());
			setDoNotDisturb(doNotDisturb);
		}

		public void onSimultaneousRingPersonal(UserSimultaneousRingPersonalParser parser) {
			SimultaneousRingPersonal simultaneousRing = new SimultaneousRingPersonal();
			simultaneousRing.setActive(parser.isActive());
			// Same lock as setSimultaneousRingPersonal.
			synchronized (BroadsoftManager.this) {
				mSimultaneousRingPersonal = simultaneousRing;
			}
		}

		/**
		 * These services are received but not kept.
		 */
		public void onCallForwardingBusy(UserCallForwardingBusyParser parser) {
		}

		public void onCallForwardingNoAnswer(UserCallForwardingNoAnswerParser parser) {
		}

		public void onCallingLineIDDeliveryBlocking(UserCallingLineIDDeliveryBlockingParser parser) {
		}

		public void onThirdPartyVoiceMailSupport(UserThirdPartyVoiceMailSupportParser parser) {
		}
	}

	/**
	 * Keeps the personal directory in step with the confirmed changes, then tells the observer.
	 */
	private static class PbxModifyClient extends AbstractConnectedListener implements PbxModifyListener {
		private final Context mContext;

		PbxModifyClient(Context context, Observer observer) {
			super(observer, ServiceType.PBX_MODIFY);
			mContext = context;
		}

		/**
		 * Each call opens a new Directory, and the caller closes it.
		 */
		private Directory personal() {
			return new Directory(mContext, Directories.PERSONAL_TABLE_NAME).open();
		}

		public void onContactAdded(Person person) {
			Directory directory = personal();
			try {
				directory.insert(person);
			} finally {
				directory.close();
			}
		}

		public void onContactDeleted(String name) {
			Directory directory = personal();
			try {
				// Removes every personal row with that name.
				directory.delete("name=?", new String[] { name });
			} finally {
				directory.close();
			}
		}

		public void onContactModified(String name, String newName, String number) {
			Directory directory = personal();
			try {
				ContentValues values = new ContentValues();
				values.put("name", newName);
				values.put("number", number);
				// Rows are matched by their old name and given the new name and number.
				directory.update(values, "name=?", new String[] { name });
			} finally {
				directory.close();
			}
		}
	}
}
