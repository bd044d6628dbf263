/*
 * Runs BroadsoftManager and CallManager end to end against a local OciServer, started on a free
 * port before each test and closed after it, with users loaded from stubs/data/oci_users.txt.
 * Requests complete asynchronously: each is sent with mObserver, which puts every notification
 * into mMessages, and the helpers poll that queue until a SUCCESS or ERROR BsMessage arrives. Only
 * then are results read back from PbxSettings and the Directory tables, so every check depends on
 * the request having finished first. The presence and callback call tests also wait on
 * intermediate updates, each with a deadline.
 */
package org.lansavel.broadsoft.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.stubs.OciServer;
import org.lansavel.util.ApplicationContext;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class BroadsoftManagerTest {

	private OciServer mServer;
	private Context mContext;
	/**
	 * A blocking queue lets the test thread wait, with a timeout, for notifications delivered on
	 * whichever thread calls the observer.
	 */
	private final BlockingQueue<Object> mMessages = new LinkedBlockingQueue<Object>();
	private final Observer mObserver = new Observer() {
		public void update(Observable observable, Object data) {
			mMessages.add(data);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which account reads back through getPort.
		mServer = new OciServer(0, "stubs/data/oci_users.txt");
		mContext = ApplicationContext.get();
	}

	@After
	public void stopServer() throws Exception {
		mServer.close();
	}

	private BroadsoftConfiguration account(String user, String password) {
		return new BroadsoftConfiguration(user, password, "127.0.0.1", mServer.getPort());
	}

	/** The next message of the given type, skipping CONNECTED and AUTHENTICATED. */
	private BsMessage awaitEnd() throws InterruptedException {
		// Other messages, such as connection progress, are discarded. Fifteen seconds without any
		// message fails the test.
		while (true) {
			Object message = mMessages.poll(15, TimeUnit.SECONDS);
			assertNotNull("no answer from the OCI stand-in", message);
			if (message instanceof BsMessage) {
				BsMessage bs = (BsMessage) message;
				if (bs.getMessageType() == BsMessage.MessageType.SUCCESS
						|| bs.getMessageType() == BsMessage.MessageType.ERROR) {
					return bs;
				}
			}
		}
	}

	private void get(BroadsoftConfiguration account, EnumSet<PbxService> services) throws InterruptedException {
		BroadsoftManager.getManager().getPbx(mContext, account, services, mObserver);
		BsMessage end = awaitEnd();
		// The error, converted to text, becomes the failure message, so a failed request shows its
		// cause. String.valueOf prints "null" rather than throwing when there is no error.
		assertEquals(String.valueOf(end.getError()), BsMessage.MessageType.SUCCESS, end.getMessageType());
		// Also checks that the final message belongs to this kind of request.
		assertEquals(BsMessage.ServiceType.PBX_GET, end.getServiceType());
	}

	private void modify(BroadsoftConfiguration account, org.lansavel.broadsoft.bean.ModifyRequest request)
			throws InterruptedException {
		BroadsoftManager.getManager().modifyPbx(mContext, account, request, mObserver);
		BsMessage end = awaitEnd();
		assertEquals(String.valueOf(end.getError()), BsMessage.MessageType.SUCCESS, end.getMessageType());
		assertEquals(BsMessage.ServiceType.PBX_MODIFY, end.getServiceType());
	}

	private int count(String table) {
		// Each count opens its own Directory and closes the cursor and then the directory, the
		// directory in finally.
		Directory directory = new Directory(mContext, table).open();
		try {
			Cursor c = directory.selectAll();
			int n = c.getCount();
			c.close();
			return n;
		} finally {
			directory.close();
		}
	}

	@Test
	public void getBringsServicesAndDirectoryForEitherLoginAndAWrongPasswordIsError4962() throws Exception {
		get(account("alice@pbx.test", "alicepw"), EnumSet.copyOf(PbxService.PBX_AND_CORPORATE));
		// Alice's directory from the server holds four people. Bob is then found by his number,
		// with his user id and last name.
		assertEquals(4, count("enterprise_table"));
		Person bob = Directory.selectByPhoneNumber(mContext, "enterprise_table", "0015550101");
		assertEquals("bob@pbx.test", bob.getUserId());
		assertEquals("Baker", bob.getLastName());
		assertFalse(PbxSettings.getRemoteOffice().isActive());
		// Servers before release 16 take the older login request.
		mServer.setVersion("14.0");
		get(account("alice@pbx.test", "alicepw"), EnumSet.of(PbxService.REMOTE_OFFICE));

		// Called directly instead of through get, because get asserts SUCCESS.
		BroadsoftManager.getManager().getPbx(mContext, account("alice@pbx.test", "wrong"),
				EnumSet.copyOf(PbxService.PBX_ONLY), mObserver);
		BsMessage end = awaitEnd();
		assertEquals(BsMessage.MessageType.ERROR, end.getMessageType());
		// The server's error code comes back as the text of the BsMessage error.
		assertEquals("Error 4962", end.getError().getError());
	}

	@Test
	public void modifiedServicesAndPersonalListShowInTheNextGet() throws Exception {
		BroadsoftConfiguration bob = account("bob@pbx.test", "bobpw");
		RemoteOffice remoteOffice = new RemoteOffice();
		remoteOffice.setActive(true);
		remoteOffice.setRemoteOfficePhoneNumber("+15557777");
		// Each modify waits for its own SUCCESS before the next starts, so the changes reach the
		// server in this order.
		modify(bob, remoteOffice);
		DoNotDisturb doNotDisturb = new DoNotDisturb();
		doNotDisturb.setActive(true);
		modify(bob, doNotDisturb);
		CallForwardingAlways forwarding = new CallForwardingAlways();
		forwarding.setActive(true);
		forwarding.setForwardToPhoneNumber("+15558888");
		modify(bob, forwarding);
		modify(bob, new PersonalPhoneListAdd("Mum", "+15551234"));
		modify(bob, new PersonalPhoneListAdd("Gym", "+15554321"));
		// The local personal table reflects each add and delete as soon as modify returns; here
		// the count goes from 2 to 1.
		assertEquals(2, count("personal_table"));
		modify(bob, new PersonalPhoneListDelete("Gym", 2));
		assertEquals(1, count("personal_table"));

		get(bob, EnumSet.copyOf(PbxService.PBX_ONLY));
		assertEquals(remoteOffice, PbxSettings.getRemoteOffice());
		assertTrue(PbxSettings.getDoNotDisturb().isActive());
		assertEquals(forwarding, PbxSettings.getCallForwardingAlways());
		assertEquals("Mum", Directory.selectByPhoneNumber(mContext, "personal_table", "+15551234").getName());
		assertNull(Directory.selectByPhoneNumber(mContext, "personal_table", "+15554321"));
	}

	@Test
	public void presenceOfAMonitoredUserReachesTheDirectoryAndTheObservers() throws Exception {
		BroadsoftConfiguration carol = account("carol@pbx.test", "carolpw");
		get(carol, EnumSet.of(PbxService.PHONE_DIRECTORY_GET_LIST));
		BroadsoftManager manager = BroadsoftManager.getManager();
		manager.addPresenceObserver(mObserver);
		manager.registerForPresence(mContext, carol);
		// Waits for registration to finish; the result is judged by isRegisteredForPresence, not
		// by the message type.
		awaitEnd();
		assertTrue(manager.isRegisteredForPresence());

		manager.startMonitoringPresence(mContext, "dave@pbx.test", mObserver);
		// The server marks dave off hook, and the change reaches the table asynchronously.
		mServer.setHook("dave@pbx.test", true);
		long deadline = System.currentTimeMillis() + 10000;
		int offHook = -1;
		// Checks about once a second for up to ten seconds, reopening the table on each pass so it
		// reads the current row. Messages taken off the queue only pace the loop.
		while (offHook != 1 && System.currentTimeMillis() < deadline) {
			mMessages.poll(1, TimeUnit.SECONDS);
			Directory directory = new Directory(mContext, "enterprise_table").open();
			Cursor c = directory.cursorByUserId("dave@pbx.test");
			assertEquals(1, c.getInt(12));
			offHook = c.getInt(c.getColumnIndex("offhook"));
			c.close();
			directory.close();
		}
		assertEquals(1, offHook);

		// After unregistering, isRegisteredForPresence must read false.
		manager.unregisterFromPresence();
		manager.removePresenceObserver(mObserver);
		assertFalse(manager.isRegisteredForPresence());
	}

	@Test
	public void callbackCallIsUpdatedUntilCancelReleasesIt() throws Exception {
		CallManager.Call call = CallManager.getManager().call(mContext, account("alice@pbx.test", "alicepw"),
				"+15550102", mObserver);
		UpdateEvent.CallUpdate.State state = null;
		boolean cancelled = false;
		// Loops over call updates until RELEASED, ignoring other messages. Cancel is sent only
		// once, the first time ACTIVE is seen, so the call must reach ACTIVE before it can be
		// released by the cancel.
		while (state != UpdateEvent.CallUpdate.State.RELEASED) {
			Object message = mMessages.poll(15, TimeUnit.SECONDS);
			assertNotNull("call updates stopped at " + state, message);
			if (message instanceof UpdateEvent.CallUpdate) {
				state = ((UpdateEvent.CallUpdate) message).getState();
				if (state == UpdateEvent.CallUpdate.State.ACTIVE && !cancelled) {
					call.cancel();
					cancelled = true;
				}
			}
		}
		// Fails if RELEASED arrived without the call ever becoming ACTIVE.
		assertTrue(cancelled);
	}
}
