/*
 * Exercises the group directory screen and the person details it opens, using an AppRig whose OCI
 * side serves the directory and whose PBX side takes SIP calls. setUp installs the contacts
 * provider and waits for VoIP registration before starting GroupDirectory, so each test begins
 * with an empty list until synchronize fetches the directory. The helpers read rows straight from
 * the list adapter, open details by clicking a row, and step through NumbersActivity to hand a
 * picked number back to the screen that asked. Tests cover search, saving to contacts, VoIP versus
 * callback calls, presence monitoring and picking a person from the in-call screen.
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
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.HttpCallManager;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.util.ContactsProviderRig;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import com.belmevik.voip.mcscreen.InCallScreen;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fennofen.iphonenet.R;

/**
 * The group directory and a person's details, against the OCI stand-in (the directory of
 * stubs/data/oci_users.txt) and the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDirectoryTest {

	private AppRig mRig;
	/**
	 * The directory started in setUp; synchronize resumes this same instance after the refresh.
	 */
	private GroupDirectory mDirectory;

	@Before
	public void setUp() throws Exception {
		mRig = new AppRig();
		mRig.activate();
		mRig.restart();
		ContactsProviderRig.install();
		AppRig.await("VoIP registered", () -> Receiver.isRegistered(mRig.app));
		mDirectory = AppRig.start(GroupDirectory.class);
	}

	@After
	public void tearDown() throws Exception {
		mRig.close();
	}

	private ListView list() {
		return (ListView) mDirectory.findViewById(R.id.CallLogListView);
	}

	private View row(int position) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child of the
		// ListView.
		return list().getAdapter().getView(position, null, list());
	}

	private String name(int position) {
		return ((TextView) row(position).findViewById(R.id.NameTextView)).getText().toString();
	}

	/** The row of the person with this name. */
	private int rowOf(String person) {
		// Returns the first row showing that name, or -1 when none does; positions can change
		// after a sync or presence change, so callers look the row up again rather than keep it.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (name(i).equals(person)) {
				return i;
			}
		}
		return -1;
	}

	/** The presence picture of a person's row, or null when it shows none. */
	private String presence(String person) {
		ImageView picture = (ImageView) row(rowOf(person)).findViewById(R.id.PictureView);
		// An invisible picture counts as no presence; otherwise the drawable's source resource id
		// is turned into its entry name, such as ic_person_onhook, for comparison.
		return picture.getVisibility() != View.VISIBLE ? null : mDirectory.getResources().getResourceEntryName(
				Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	private void synchronize() throws Exception {
		// Item 2052 brings up ConnectionSplash; waiting until BroadsoftManager stops executing
		// before resuming lets the list read the fetched data.
		Shadows.shadowOf(mDirectory).clickMenuItem(2052);
		mRig.next(ConnectionSplash.class);
		AppRig.await("the directory", () -> !BroadsoftManager.getManager().isExecuting());
		AppRig.resume(mDirectory);
	}

	private GroupPersonDetails details(int position) throws Exception {
		// The position is passed both as position and as id.
		list().performItemClick(row(position), position, position);
		return mRig.next(GroupPersonDetails.class);
	}

	/** Picks the number at index of Bob's three: number, extension, mobile. */
	private void pickNumber(android.app.Activity person, int index) throws Exception {
		NumbersActivity numbers = mRig.next(NumbersActivity.class);
		assertEquals(3, numbers.getListAdapter().getCount());
		Shadows.shadowOf(numbers.getListView()).performItemClick(index);
		// Delivers the chooser's result to person, the activity that started it.
		AppRig.returnResult(person, numbers);
	}

	@Test
	public void synchronizeFillsTheListSearchNarrowsItAndARowOpensThePersonToSaveInContacts() throws Exception {
		// Before any synchronize the list is empty, even though the rig was restarted.
		assertEquals(0, list().getAdapter().getCount());
		synchronize();
		assertEquals(4, list().getAdapter().getCount());
		((EditText) mDirectory.findViewById(R.id.SearchEditText)).setText("bo");
		AppRig.idle();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Bob Baker", name(0));

		GroupPersonDetails bob = details(0);
		assertEquals("Bob", AppRig.text(bob, R.id.NameStateTextView));
		assertEquals("101", AppRig.text(bob, R.id.ExtensionStateTextView));
		// Saving goes through a name dialog prefilled with the full name, then the number chooser;
		// index 2 saves the mobile, which the lookup of +15559101 then finds under Bob Baker.
		Shadows.shadowOf(bob).clickMenuItem(PersonBaseActivity.TO_CONTACTS_MENU);
		AlertDialog save = AppRig.dialog();
		assertEquals("Bob Baker", ((EditText) save.findViewById(R.id.username_edit)).getText().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRig.idle();
		pickNumber(bob, 2);
		assertEquals(bob.getString(R.string.contact_saved), AppRig.dialogMessage());
		assertEquals("Bob Baker", PhoneContactUtils.getContactNameFromNumber(mRig.app, "+15559101"));
	}

	@Test
	public void callGoesOverVoipWhenRegisteredAndThroughThePbxWhenNot() throws Exception {
		synchronize();
		GroupPersonDetails bob = details(1);
		Shadows.shadowOf(bob).clickMenuItem(PersonBaseActivity.CALL_MENU);
		// Picking index 1, the extension, makes the SIP leg go to 101.
		pickNumber(bob, 1);
		AppRig.await("the VoIP call", () -> mRig.pbx.lastLeg() != null && "101".equals(mRig.pbx.lastLeg().getCallee()));
		Receiver.engine(mRig.app).rejectcall();
		AppRig.await("the call to end", () -> Receiver.ccCallMgr.getCalls().isEmpty());

		// Added only now, so the list holds progress of the callback call alone; deleteObservers
		// at the end removes it because this class's tearDown does not.
		final List<Object> heard = new CopyOnWriteArrayList<Object>();
		HttpCallManager.getInstance().addObserver((o, progress) -> heard.add(progress));
		ConfigInterface.getInstance().setVOIPAutoConnectEn("3");
		Receiver.refreshVoipState();
		AppRig.await("VoIP stopped", () -> !Receiver.isRegistered(mRig.app));
		Shadows.shadowOf(bob).clickMenuItem(PersonBaseActivity.CALL_MENU);
		pickNumber(bob, 1);
		AppRig.await("the PBX to connect the callback call", () -> heard.contains(-3));
		HttpCallManager.getInstance().deleteObservers();
	}

	@Test
	public void presenceIsAddedAndRemovedThePushedHookShowsAndAnErrorIsShown() throws Exception {
		synchronize();
		BroadsoftManager pbx = BroadsoftManager.getManager();
		AppRig.await("presence registered", () -> pbx.isRegisteredForPresence());
		assertEquals(null, presence("Bob Baker"));
		int bob = rowOf("Bob Baker");
		// Item 3 of the long-click dialog adds Bob to monitoring the first time, showing an
		// on-hook picture, and removes him the second time.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(bob), bob, bob);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(3);
		AppRig.await("bob on hook", () -> "ic_person_onhook".equals(presence("Bob Baker")));
		mRig.oci.setHook("bob@pbx.test", true);
		AppRig.await("bob off hook", () -> "ic_person_offhook".equals(presence("Bob Baker")));
		bob = rowOf("Bob Baker");
		list().getOnItemLongClickListener().onItemLongClick(list(), row(bob), bob, bob);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(3);
		AppRig.await("bob no longer monitored", () -> presence("Bob Baker") == null);

		// The password changed under the app: presence cannot register, and the person's screen says so.
		pbx.unregisterFromPresence();
		// Unregistering first makes the details screen register anew, which the changed password
		// makes fail with general_error_msg.
		ConfigInterface.getInstance().setCallControlPwd("changed");
		GroupPersonDetails details = details(rowOf("Bob Baker"));
		assertEquals(details.getString(R.string.general_error_msg), AppRig.dialogMessage());
	}

	@Test
	public void newCallOfTheInCallScreenTakesThePickedPersonsNumberFromTheDirectory() throws Exception {
		synchronize();
		// Dials 1002 over VoIP and waits for one call in UA_STATE_INCALL before the in-call screen
		// is taken.
		assertTrue(Receiver.call(mRig.app, "1002"));
		AppRig.await("the call", () -> Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCALL).size() == 1);
		InCallScreen inCall = mRig.next(InCallScreen.class);
		inCall.findViewById(R.id.new_call).performClick();
		// Item 0 of the new-call dialog starts a pick whose intent must carry
		// ACTION_GROUP_DIRECTORY and resolve to GroupDirectory.
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(inCall).getNextStartedActivityForResult();
		assertEquals(InCallScreen.ACTION_GROUP_DIRECTORY, pick.intent.getAction());
		assertEquals(GroupDirectory.class.getName(), mRig.app.getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
		// The picker is built by hand from a copy of that intent; clicking row 1 sets its result,
		// which is handed back to the in-call screen.
		org.robolectric.android.controller.ActivityController<GroupDirectory> picker = Robolectric.buildActivity(
				GroupDirectory.class, new android.content.Intent(pick.intent)).setup();
		GroupDirectory directory = picker.get();
		ListView people = (ListView) directory.findViewById(R.id.CallLogListView);
		people.performItemClick(people.getAdapter().getView(1, null, people), 1, 1);
		Shadows.shadowOf(inCall).receiveResult(pick.intent, Shadows.shadowOf(directory).getResultCode(),
				Shadows.shadowOf(directory).getResultIntent());
		// Destroying the picker must close the adapter's cursor, as the next line checks.
		picker.pause().stop().destroy();
		assertTrue(((android.widget.CursorAdapter) people.getAdapter()).getCursor().isClosed());
		AppRig.idle();
		// After idle a dialog offers the person's numbers; item 1 places the call to 101.
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(1);
		AppRig.await("the new call", () -> "101".equals(mRig.pbx.lastLeg().getCallee()));
	}
}
