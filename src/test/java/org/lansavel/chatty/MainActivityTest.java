/*
 * Tests the buddy list MainActivity and XMPPService against an XMPP server on localhost:5222. The
 * app's account is written into the default preferences, and where a test needs another side, a
 * second account signs in through Smack. bindService creates the service under Robolectric and
 * registers its binder, so the activity's own bind receives it; tearDown destroys the service and
 * disconnects the second account. Presence arrives from network threads, so awaitUi repeatedly
 * runs the main looper and rechecks a condition until it holds or 15 seconds pass.
 */
package org.lansavel.chatty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The buddy list and the XMPP service against prosody (stubs/xmpp/start-prosody): the account
 * alice has bob and carol as buddies; dave and erin have none.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ServiceController<XMPPService> mService;
	private XMPPTCPConnection mOther;

	@After
	public void tearDown() {
		// Either field stays null when a test did not need it.
		if (mService != null) {
			mService.destroy();
		}
		if (mOther != null) {
			mOther.disconnect();
		}
	}

	private static void awaitUi(String what, Callable<Boolean> condition) throws Exception {
		// The looper is idled before each check so that posted UI updates are applied first; tries
		// are 50 ms apart.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** The account in the default preferences, as the sign-in stores it. */
	private void account(String user) {
		// The password is the user name plus "1", matching signIn. commit writes synchronously, so
		// the service and activity created afterwards read these values.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("xmppUsername", user)
				.putString("xmppPassword", user + "1").putString("xmppHost", "localhost").putString("xmppPort", "5222")
				.commit();
	}

	/** XMPPService as binding it starts it, its binder handed to whoever binds. */
	private IXMPPService bindService() {
		Intent intent = new Intent(mApp, XMPPService.class);
		// The settings read from preferences travel to the service as intent extras.
		XMPPSettings.getSettings(PreferenceManager.getDefaultSharedPreferences(mApp)).putExtras(intent);
		mService = Robolectric.buildService(XMPPService.class, intent).create();
		android.os.IBinder binder = mService.get().onBind(intent);
		// This links the app's bindService calls for XMPPService to this binder.
		Shadows.shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, XMPPService.class), binder);
		return IXMPPService.Stub.asInterface(binder);
	}

	/** Another account, signed in the way any XMPP client would. */
	private XMPPTCPConnection signIn(String user) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, user + "1").setXmppDomain("localhost").setHost("localhost").setPort(5222)
				.setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.ifpossible).build());
		// It turns requests down, so that an invitation leaves no request pending for the next run.
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.reject_all);
		// Both connect and login throw on failure, which fails the test.
		connection.connect().login();
		return connection;
	}

	private String row(MainActivity activity, String name) {
		ListView list = activity.getListView();
		// Builds each row view from the adapter and matches the shown name. It returns the entry
		// name of the row's left compound drawable, or null if no row has that name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			if (row.getText().toString().equals(name)) {
				int icon = Shadows.shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
				return activity.getResources().getResourceEntryName(icon);
			}
		}
		return null;
	}

	@Test
	public void buddiesShowBothBuddiesWithTheirPresenceAndFollowIt() throws Exception {
		account("alice");
		mOther = signIn("bob");
		bindService();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The title shows the bare JID built from the user and the domain localhost.
		assertEquals("Buddies of alice@localhost", activity.getTitle().toString());
		// Bob is signed in through mOther, so his row turns online. The row count is checked only
		// after that, once the roster has loaded; Carol never signs in and stays offline.
		awaitUi("bob online", () -> "presence_online".equals(row(activity, "Bob")));
		assertEquals(2, activity.getListView().getAdapter().getCount());
		assertEquals("presence_offline", row(activity, "Carol"));

		// Disconnecting bob must return his row to offline while the activity keeps running.
		mOther.disconnect();
		awaitUi("bob offline", () -> "presence_offline".equals(row(activity, "Bob")));
	}

	@Test
	public void buddiesWithoutAnAccountSaySo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without an account, the list shows an empty view with this message, and no service is
		// started.
		assertEquals("No chat account is configured.", ((TextView) activity.getListView().getEmptyView()).getText());
		assertEquals(null, Shadows.shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void inviteBuddySendsASubscriptionRequestThatTheOtherAccountReceives() throws Exception {
		account("dave");
		mOther = signIn("erin");
		final LinkedBlockingQueue<Presence> received = new LinkedBlockingQueue<Presence>();
		// Every presence stanza erin receives is queued, including subscription requests.
		mOther.addAsyncStanzaListener(stanza -> received.add((Presence) stanza), StanzaTypeFilter.PRESENCE);
		IXMPPService service = bindService();
		// A one-element array lets the anonymous callback store the mode that the test thread
		// reads.
		final XMPPConnectionMode[] mode = new XMPPConnectionMode[1];
		service.registerCallback(new IXMPPServiceCallback.Stub() {
			public void update() {
			}

			public void updateContact(org.lansavel.Chat.XMPP.Contact contact, boolean isNewContact) {
			}

			public void invalidateContacts(org.lansavel.Chat.XMPP.Roster roster) {
			}

			public void invalidateAvatars() {
			}

			public void invalidate() {
			}

			public void connectionMode(XMPPConnectionMode connectionMode) {
				mode[0] = connectionMode;
			}

			public void ownStatusUpdate(String newStatus) {
			}

			public void ownPresenceUpdate(org.lansavel.Chat.XMPP.XMPPPresenceMode newPresence) {
			}

			public void changedSettings(XMPPSettings xmppSettings) {
			}

			public void updateAvatar(String jid) {
			}

			public void ownAvatarUpdate() {
			}

			public void receivedError(String errorMsg) {
			}
		});
		// The test invites only after the service reports ONLINE.
		awaitUi("the service signed in", () -> mode[0] == XMPPConnectionMode.ONLINE);
		// Drops presences received during sign-in, so only those after the invitation are
		// examined.
		received.clear();
		service.inviteBuddy("erin@localhost");
		Presence request;
		// Skips presences that are not subscribe. If a 10-second poll returns null, the loop ends
		// and request.getType throws, failing the test.
		do {
			request = received.poll(10, TimeUnit.SECONDS);
		} while (request != null && request.getType() != Presence.Type.subscribe);
		assertEquals(Presence.Type.subscribe, request.getType());
		// The request must come from dave's bare JID.
		assertEquals("dave@localhost", request.getFrom().asBareJid().toString());
	}
}
