/*
 * Drives the app's PBX callback calls, the voicemail menu entry and caller naming from the group
 * directory through an activated AppRig, checking HttpCallManager progress values, call-log and
 * contacts provider rows, and dialog messages. setUp restarts the rig, waits for VoIP registration
 * and adds an observer that records each progress value into mHeard, which the tests poll.
 * stopVoip changes the auto-connect setting and waits until registration is gone, after which
 * Caller.call goes through the PBX instead of VoIP.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.Caller;
import org.lansavel.phoneListener.HttpCallManager;
import org.lansavel.util.CallLogProviderRig;
import org.lansavel.util.ContactsProviderRig;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fennofen.iphonenet.R;

/**
 * Calls through the PBX (callback), voicemail from the main menu, and the name of a caller of the
 * group directory in the phone book, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackVoicemailAndCallerNameTest {

	private AppRig mRig;
	/**
	 * Progress values in arrival order; a copy-on-write list lets await's contains checks read it
	 * while the observer keeps adding.
	 */
	private final List<Object> mHeard = new CopyOnWriteArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		mRig = new AppRig();
		mRig.activate();
		mRig.restart();
		AppRig.await("VoIP registered", () -> Receiver.isRegistered(mRig.app));
		HttpCallManager.getInstance().addObserver((o, progress) -> mHeard.add(progress));
	}

	@After
	public void tearDown() throws Exception {
		HttpCallManager.getInstance().deleteObservers();
		// TIMOOUT_MS is static, so the 1000 ms value set by the callback test would otherwise stay
		// for every later test in the same JVM.
		HttpCallbackThrd.TIMOOUT_MS = 30000;
		mRig.close();
	}

	private void stopVoip() throws Exception {
		ConfigInterface.getInstance().setVOIPAutoConnectEn("3");
		Receiver.refreshVoipState();
		AppRig.await("VoIP stopped", () -> !Receiver.isRegistered(mRig.app));
	}

	@Test
	public void callbackCallIsHeardUntilConnectedItsCallLogEntryGoesAndALateOneTimesOut() throws Exception {
		CallLogProviderRig callLog = CallLogProviderRig.install();
		stopVoip();
		assertTrue(Caller.call(mRig.app, "+15550101"));
		// The PBX calls the phone back first: the phone logs that call, and the app removes it.
		AppRig.await("the callback's first leg", () -> mHeard.contains(0));
		// Simulates the phone logging the PBX's incoming leg; the app is expected to delete that
		// entry, which count confirms by reaching zero.
		callLog.logIncomingCall("+15550199");
		AppRig.await("the call log entry removed", () -> callLog.count("+15550199") == 0);
		AppRig.await("the connected call", () -> mHeard.contains(-3));

		// Clearing first keeps the earlier call's values from satisfying the next wait; with the
		// OCI rig no longer answering and the timeout cut to 1000 ms, the second call can only end
		// in the value the test labels the time-out.
		mHeard.clear();
		mRig.oci.setAnswerCalls(false);
		HttpCallbackThrd.TIMOOUT_MS = 1000;
		assertTrue(Caller.call(mRig.app, "+15550102"));
		AppRig.await("the time-out", () -> mHeard.contains(-1));
	}

	@Test
	public void voicemailCallsTheFirstSupportNumberOrSaysWhyItCannot() throws Exception {
		MainMenu menu = AppRig.start(MainMenu.class);
		Shadows.shadowOf(menu).clickMenuItem(8);
		AppRig.await("the voicemail call", () -> mRig.pbx.lastLeg() != null && "8000".equals(mRig.pbx.lastLeg().getCallee()));
		// Rejecting and waiting for an empty call list keeps this call from overlapping the dialog
		// checks that follow.
		Receiver.engine(mRig.app).rejectcall();
		AppRig.await("the call to end", () -> Receiver.ccCallMgr.getCalls().isEmpty());

		ConfigInterface config = ConfigInterface.getInstance();
		// Re-provisions the same account with the number attribute emptied, so there is no number
		// to dial and the menu shows vm_not_configured instead of calling.
		config.setDBConfiguration(mRig.provisioning.configuration(new org.lansavel.stubs.ProvisioningServer.Account(
				AppRig.USER, AppRig.PASSWORD, "1001", "secret1001", "alice", "alice1", "")).replace("number=\"8000\"",
				"number=\"\""));
		config.initConfig();
		Shadows.shadowOf(menu).clickMenuItem(8);
		assertEquals(menu.getString(R.string.vm_not_configured), AppRig.dialogMessage());

		// With the number still empty, stopping VoIP changes the message to voip_unregistered.
		stopVoip();
		Shadows.shadowOf(menu).clickMenuItem(8);
		assertEquals(menu.getString(R.string.voip_unregistered), AppRig.dialogMessage());
	}

	@Test
	public void callerOfTheEnterpriseDirectoryIsNamedInThePhoneBook() throws Exception {
		ContactsProviderRig.install();
		AppRig.start(MainMenu.class);
		// A positive sync time means the directory has been fetched, which the naming of the
		// caller below depends on.
		AppRig.await("the directory", () -> AppState.getInstance().getDirectoriesSyncTime() > 0);
		mRig.pbx.callUser("1001", "+15550101");
		AppRig.await("the incoming call", () -> Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL).size() == 1);
		// Polled, since the named contact may appear only after the incoming call is reported.
		AppRig.await("the caller's name", () -> "PBX: Bob Baker".equals(PhoneContactUtils.getContactNameFromNumber(mRig.app,
				"+15550101")));
		// Reads data1 of Organization rows; the first one must hold the dummy_contacter_prefix
		// string.
		android.database.Cursor organization = mRig.app.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI, new String[] { "data1" }, "mimetype = ?",
				new String[] { android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, null);
		assertTrue(organization.moveToFirst());
		assertEquals(mRig.app.getString(R.string.dummy_contacter_prefix), organization.getString(0));
		organization.close();
	}
}
