/*
 * Tests the PBX service screens reached from MainMenu's PBXSettings entry: what the OCI rig holds
 * shows on PBXSetting, and changes made on the remote office, do not disturb, simultaneous ringing
 * and call forwarding screens reach the server. setUp waits for the first sync before opening
 * PBXSetting, whose state texts come from that sync. A change is sent when the user leaves a
 * settings screen with the back key, which shows ConnectionSplash until the screen finishes;
 * refresh then fetches the server state again, so assertions check what the server stored and not
 * only the local edit.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.phoneListener.GeneralNameNumberList;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.util.ContactsProviderRig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import fennofen.iphonenet.R;

/**
 * The PBX services through their screens, against the OCI stand-in: what the server has shows,
 * and what the user changes reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxServicesTest {

	private AppRig mRig;
	private PBXSetting mSettings;

	@Before
	public void setUp() throws Exception {
		mRig = new AppRig();
		mRig.activate();
		mRig.restart();
		MainMenu menu = AppRig.start(MainMenu.class);
		AppRig.await("the first sync", () -> !AppState.getInstance().getLastSyncDateTime().equals("Never"));
		menu.findViewById(R.id.PBXSettings).performClick();
		mSettings = mRig.next(PBXSetting.class);
	}

	@After
	public void tearDown() throws Exception {
		mRig.close();
	}

	/** The refresh of the options menu: a new get, then the screen in front again. */
	private void refresh() throws Exception {
		// 0x802 is 2052, the item the other screens use for refresh; waiting on isExecuting
		// ensures the get has finished before PBXSetting is resumed and re-reads its texts.
		Shadows.shadowOf(mSettings).clickMenuItem(0x802);
		mRig.next(ConnectionSplash.class);
		AppRig.await("the get", () -> !BroadsoftManager.getManager().isExecuting());
		AppRig.resume(mSettings);
	}

	private static void back(Activity screen) {
		// Back is how these screens send or refuse an edit; idle lets the resulting dialog or
		// splash appear.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRig.idle();
	}

	/** Leaves a settings screen with a change: it goes to the server, and the screen closes. */
	private void leaveAndSync(Activity screen) throws Exception {
		back(screen);
		mRig.next(ConnectionSplash.class);
		// The screen finishing marks the send as done; resuming mSettings afterwards updates its
		// texts.
		AppRig.await("the change on the server", () -> screen.isFinishing());
		AppRig.resume(mSettings);
	}

	private void choose(Activity list, int row, int item) throws Exception {
		// Clicks a row, which opens a choice dialog, then picks an item; the cast means callers
		// must pass a ListActivity.
		Shadows.shadowOf(((android.app.ListActivity) list).getListView()).performItemClick(row);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(item);
		AppRig.idle();
	}

	@Test
	public void pbxSettingsShowTheServicesAsTheServerHasThemAndRefreshFetchesThemAgain() throws Exception {
		// After the first sync DND is off; the server is then changed directly, so only refresh
		// can turn the labels On, while remote office and forwarding stay Off.
		assertEquals("Off", AppRig.text(mSettings, R.id.DoNotDisturbState));
		DoNotDisturb dnd = new DoNotDisturb();
		dnd.setActive(true);
		mRig.changeOnServer(dnd);
		SimultaneousRingPersonal simRing = new SimultaneousRingPersonal();
		simRing.setActive(true);
		mRig.changeOnServer(simRing);
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.DoNotDisturbState));
		assertEquals("On", AppRig.text(mSettings, R.id.SimultaneousRingState));
		assertEquals("Off", AppRig.text(mSettings, R.id.RemoteOfficeState));
		assertEquals("Off", AppRig.text(mSettings, R.id.CallForwardAlwaysState));
	}

	@Test
	public void remoteOfficeIsTurnedOnWithANumberOfTheListAndCancelDropsAnEdit() throws Exception {
		mSettings.findViewById(R.id.RemoteOffice).performClick();
		RemoteOfficeSettings office = mRig.next(RemoteOfficeSettings.class);
		office.findViewById(R.id.RemoteOffice).performClick();
		// Turning remote office on with no number and leaving shows NO_ACTIVE_RO_NUMBER instead of
		// sending.
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(0);
		back(office);
		assertEquals(office.getString(R.string.NO_ACTIVE_RO_NUMBER), AppRig.dialogMessage());

		office.findViewById(R.id.RemoteOfficeNumber).performClick();
		GeneralNameNumberList numbers = mRig.next(GeneralNameNumberList.class);
		// Menu item 1 adds an entry through a two-field dialog, name then number.
		Shadows.shadowOf(numbers).clickMenuItem(1);
		AlertDialog form = AppRig.dialog();
		((EditText) form.findViewById(R.id.entry1)).setText("Home");
		((EditText) form.findViewById(R.id.entry2)).setText("+15557000");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRig.idle();
		// Choosing item 2 on the new entry and leaving the list returns +15557000 to the office
		// screen, which then shows that number and On.
		choose(numbers, 0, 2);
		back(numbers);
		AppRig.returnResult(office, numbers);
		AppRig.resume(office);
		assertEquals("+15557000", AppRig.text(office, R.id.RemoteOfficeNumberState));
		assertEquals("On", AppRig.text(office, R.id.RemoteOfficeState));
		leaveAndSync(office);
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.RemoteOfficeState));
		// PbxSettings holds the refreshed server copy, so this number was stored by the server.
		assertEquals("+15557000", PbxSettings.getRemoteOffice().remoteOfficePhoneNumber());

		mSettings.findViewById(R.id.RemoteOffice).performClick();
		office = mRig.next(RemoteOfficeSettings.class);
		office.findViewById(R.id.RemoteOffice).performClick();
		// Item 1 turns remote office off, but CANCEL closes without sending, so after the refresh
		// the state is still On.
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(1);
		Shadows.shadowOf(office).clickMenuItem(UIBase.CANCEL);
		assertTrue(office.isFinishing());
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.RemoteOfficeState));

		// Its own refresh takes services out of a copy; the shared set keeps them all.
		mSettings.findViewById(R.id.RemoteOffice).performClick();
		office = mRig.next(RemoteOfficeSettings.class);
		Shadows.shadowOf(office).clickMenuItem(2052);
		assertTrue(org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService.PBX_ONLY.contains(
				org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT));
	}

	@Test
	public void doNotDisturbAndItsRingReminderReachTheServer() throws Exception {
		mSettings.findViewById(R.id.DoNotDisturb).performClick();
		org.lansavel.menu.DoNotDisturb screen = mRig.next(org.lansavel.menu.DoNotDisturb.class);
		// Item 0 of row 0 turns DND on and item 0 of row 1 turns its ring reminder on; both are
		// sent when the screen is left once.
		choose(screen, 0, 0);
		choose(screen, 1, 0);
		leaveAndSync(screen);
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.DoNotDisturbState));
		assertTrue(PbxSettings.getDoNotDisturb().ringSplash());
	}

	@Test
	public void simultaneousRingingReachesTheServer() throws Exception {
		mSettings.findViewById(R.id.SimultaneousRing).performClick();
		SimultaneousRinging screen = mRig.next(SimultaneousRinging.class);
		choose(screen, 0, 0);
		leaveAndSync(screen);
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.SimultaneousRingState));
	}

	@Test
	public void callForwardingAlwaysSendsTheNumberTheUserEnteredOrPicked() throws Exception {
		ContactsProviderRig contacts = ContactsProviderRig.install();
		// Contact 5 has one number and contact 6 two, so only picking 6 brings up the number
		// chooser.
		contacts.addPhone(5, "Dan", "+15558001", Phone.TYPE_MOBILE);
		contacts.addPhone(6, "Eve", "+15558002", Phone.TYPE_HOME);
		contacts.addPhone(6, "Eve", "+15558003", Phone.TYPE_WORK);
		mSettings.findViewById(R.id.CallForwardAlways).performClick();
		CallForwardAlways screen = mRig.next(CallForwardAlways.class);
		EditText number = (EditText) screen.findViewById(R.id.entry);
		choose(screen, 0, 0);
		back(screen);
		// Forwarding on without a number is refused with REQUIRES_PHONE_NUMBER_MSG, and the screen
		// stays open.
		assertEquals(screen.getString(R.string.REQUIRES_PHONE_NUMBER_MSG), AppRig.dialogMessage());
		assertFalse(screen.isFinishing());

		number.setText("+15558000");
		leaveAndSync(screen);
		refresh();
		assertEquals("On", AppRig.text(mSettings, R.id.CallForwardAlwaysState));
		assertEquals("+15558000", PbxSettings.getCallForwardingAlways().forwardToPhoneNumber());

		// A contact with one number, then one with several: the chooser.
		for (String[] pick : new String[][] { { "5", "+15558001" }, { "6", "+15558003" } }) {
			// Each pass opens a fresh screen and picks a contact; for contact 6, index 1 of the
			// chooser gives +15558003, and the entry field must show the number before it is sent.
			mSettings.findViewById(R.id.CallForwardAlways).performClick();
			screen = mRig.next(CallForwardAlways.class);
			Shadows.shadowOf(screen).clickMenuItem(CallForwardAlways.CONTACTS);
			ShadowActivity.IntentForResult contactPick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
			// The contact pick is answered directly with a people URI ending in the contact id.
			Shadows.shadowOf(screen).receiveResult(contactPick.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://contacts/people/" + pick[0])));
			if (pick[0].equals("6")) {
				NumbersActivity chooser = mRig.next(NumbersActivity.class);
				Shadows.shadowOf(chooser.getListView()).performItemClick(1);
				AppRig.returnResult(screen, chooser);
			}
			assertEquals(pick[1], ((EditText) screen.findViewById(R.id.entry)).getText().toString());
			leaveAndSync(screen);
			refresh();
			assertEquals(pick[1], PbxSettings.getCallForwardingAlways().forwardToPhoneNumber());
		}
	}
}
