/*
 * Each test registers through VoipRig and starts calls from either end: Receiver.call for outgoing
 * calls, the rig's PBX for incoming ones. It then waits on call and leg states. deliver() turns
 * the latest intent that Receiver started into a new screen or a new intent for the running one.
 * Helpers click views, read the call list's rows and find the popup quick actions in other
 * windows. tearDown destroys any screen still alive and closes the rig.
 */
package com.belmevik.voip.mcscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.stubs.SipPbx;
import org.lansavel.util.ContactsProviderRig;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.VoipRig;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The in-call screen driven as a user drives it, with the SIP PBX stand-in as the far end. The
 * screen comes up from the intents that Receiver sends on each change of a call.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {

	private VoipRig mRig;
	private SipPbx mPbx;
	/**
	 * Null until the first deliver(); mScreen is set with it.
	 */
	private ActivityController<InCallScreen> mController;
	private InCallScreen mScreen;

	@Before
	public void setUp() throws Exception {
		mRig = new VoipRig();
		mPbx = mRig.pbx;
		// Every test needs a registered account, so that it can place and receive calls.
		mRig.register();
	}

	@After
	public void tearDown() {
		// A screen finished by an ended call may already be destroyed; destroying it again is
		// skipped.
		if (mController != null && !mScreen.isDestroyed()) {
			mController.destroy();
		}
		mRig.close();
	}

	/** Waits for the screen's intent from Receiver and shows the screen as the intent brings it up. */
	private InCallScreen deliver() throws Exception {
		// Waits until at least one start is queued, so the loop below always leaves intent set.
		VoipRig.await("the in-call screen's intent", () -> Shadows.shadowOf(mRig.app).peekNextStartedActivity() != null);
		Intent intent = null;
		// Each change of a call starts the screen again; the queue is drained and only the newest
		// intent is kept, since older ones describe stale states.
		for (Intent next; (next = Shadows.shadowOf(mRig.app).getNextStartedActivity()) != null;) {
			intent = next;
		}
		assertEquals(InCallScreen.class.getName(), intent.getComponent().getClassName());
		// A finishing screen cannot take a new intent, so a new one is built, as happens after
		// every call has ended.
		if (mController == null || mScreen.isFinishing()) {
			mController = Robolectric.buildActivity(InCallScreen.class, intent).setup();
			mScreen = mController.get();
		} else {
			// Single top: the running screen gets the intent and resumes.
			mController.pause().newIntent(intent).resume();
		}
		idle();
		return mScreen;
	}

	private static void idle() {
		// Advances the main looper's clock 200 ms and runs what was posted in it, so UI updates
		// from a click or an intent are done before asserting.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void click(int id) {
		View view = mScreen.findViewById(id);
		// A disabled view would ignore the click; the assertion names the view's resource entry
		// instead.
		assertTrue("enabled: " + mScreen.getResources().getResourceEntryName(id), view.isEnabled());
		view.performClick();
		idle();
	}

	private boolean shown(int id) {
		return mScreen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ListView calls() {
		return (ListView) mScreen.findViewById(R.id.active_calls);
	}

	private String row(int position, int id) {
		View row = calls().getChildAt(position);
		TextView text = (TextView) row.findViewById(id);
		// Hidden text reads as null, so tests can assert that a field such as the elapsed time is
		// not shown.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** Taps a call's row; the titles of the quick actions it offers. */
	private String tapRow(int position) {
		View row = calls().getChildAt(position);
		// Passes the position as the id too; the row's quick actions open in a popup.
		calls().performItemClick(row, position, position);
		idle();
		StringBuilder titles = new StringBuilder();
		for (TextView action : quickActions()) {
			titles.append(titles.length() > 0 ? "," : "").append(action.getText());
		}
		return titles.toString();
	}

	private List<TextView> quickActions() {
		List<TextView> found = new ArrayList<TextView>();
		// Popups live in their own windows, so every shown root view except the screen's own decor
		// view is searched.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(mScreen.getWindowManager())).getViews()) {
			if (root.isShown() && root != mScreen.getWindow().getDecorView()) {
				collect(root, found);
			}
		}
		return found;
	}

	private static void collect(View view, List<TextView> found) {
		// Depth-first, so actions come out in layout order; the "Hold,End call" style comparisons
		// depend on this order.
		if (view instanceof TextView && view.isClickable()) {
			found.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private void clickQuickAction(String title) {
		for (TextView action : quickActions()) {
			if (action.getText().toString().equals(title)) {
				action.performClick();
				idle();
				return;
			}
		}
		// Fails the test when no action has that exact title.
		fail("no quick action " + title);
	}

	/** Picks item of the latest list dialog. */
	private void pick(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		Shadows.shadowOf(dialog).clickOnItem(item);
		idle();
	}

	/** Types number into the keypad dialog and presses OK. */
	private void enterNumber(String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Places a call as the main menu does and waits until the PBX has answered it. */
	private SipPbx.Leg callAndConnect(String number) throws Exception {
		// Returns to the test once the PBX has answered and the app shows the call in progress;
		// the leg returned is the PBX's newest.
		assertTrue(Receiver.call(mRig.app, number));
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		return mPbx.lastLeg();
	}

	@Test
	public void incomingCallIsAnsweredOrRefusedWithRejectOrBack() throws Exception {
		SipPbx.Leg leg = mPbx.callUser("1001");
		mRig.awaitCall(CallState.UA_STATE_INCOMING_CALL);
		deliver();
		// Row 0's name shows the caller's address as the PBX sends it.
		assertEquals("pbx@pbx.test", row(0, R.id.contact_name));
		assertTrue(shown(R.id.answer_small));
		assertTrue(shown(R.id.end_call_small2));
		click(R.id.answer_small);
		// The leg must be confirmed on the PBX side before the app's in-call state is awaited.
		mRig.awaitLeg(leg, "confirmed");
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		deliver();
		assertFalse(shown(R.id.answer_small));
		assertTrue(shown(R.id.end_call));
		mPbx.hangup(leg);
		mRig.awaitNoCalls();
		// The intent sent when no calls are left makes the running screen finish.
		deliver();
		assertTrue(mScreen.isFinishing());

		SipPbx.Leg second = mPbx.callUser("1001");
		mRig.awaitCall(CallState.UA_STATE_INCOMING_CALL);
		deliver();
		// The small end button on an incoming call refuses it rather than answering.
		click(R.id.end_call_small2);
		VoipRig.await("the call refused", () -> second.getState().startsWith("refused"));
		mRig.awaitNoCalls();

		SipPbx.Leg third = mPbx.callUser("1001");
		mRig.awaitCall(CallState.UA_STATE_INCOMING_CALL);
		deliver();
		// Back on a ringing call is consumed (returns true) and refuses the call.
		assertTrue(mScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		VoipRig.await("the call refused", () -> third.getState().startsWith("refused"));
		mRig.awaitNoCalls();
	}

	@Test
	public void outgoingCallShowsCallingThenItsTimeAndEndClosesTheScreen() throws Exception {
		// Unanswered, the call stays in the calling state, so ending it sends a cancel.
		mPbx.setAnswer(SipPbx.Answer.NO_ANSWER);
		assertTrue(Receiver.call(mRig.app, "1002"));
		mRig.awaitCall(CallState.UA_STATE_OUTGOING_CALL);
		deliver();
		assertEquals(mScreen.getString(R.string.calling), row(0, R.id.status_text));
		// No elapsed time is shown until the call is answered.
		assertEquals(null, row(0, R.id.elapsedTime));
		click(R.id.end_call);
		mRig.awaitLeg(mPbx.lastLeg(), "cancelled");
		mRig.awaitNoCalls();
		deliver();
		assertTrue(mScreen.isFinishing());

		mPbx.setAnswer(SipPbx.Answer.ANSWER);
		SipPbx.Leg leg = callAndConnect("1002");
		deliver();
		// Once answered, the row shows the time as mm:ss and hides the status text.
		assertTrue(row(0, R.id.elapsedTime).matches("\\d\\d:\\d\\d"));
		assertEquals(null, row(0, R.id.status_text));
		click(R.id.end_call);
		mRig.awaitLeg(leg, "ended");
		mRig.awaitNoCalls();
		deliver();
		assertTrue(mScreen.isFinishing());
	}

	@Test
	public void callRowOffersHoldOrResumeAndEndAndTheHoldButtonHolds() throws Exception {
		SipPbx.Leg leg = callAndConnect("1002");
		deliver();
		// The actions depend on the state: "Hold" for an active call, "Resume" for a held one.
		assertEquals("Hold,End call", tapRow(0));
		clickQuickAction("Hold");
		mRig.awaitCall(CallState.UA_STATE_HOLD);
		assertTrue(leg.isHeld());
		deliver();
		assertEquals(mScreen.getString(R.string.held), row(0, R.id.status_text));
		assertEquals("Resume,End call", tapRow(0));
		clickQuickAction("Resume");
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(leg.isHeld());
		deliver();

		click(R.id.hold);
		mRig.awaitCall(CallState.UA_STATE_HOLD);
		assertTrue(leg.isHeld());
		deliver();
		// The hold toggle mirrors the held state after the screen refreshes.
		assertTrue(((android.widget.ToggleButton) mScreen.findViewById(R.id.hold)).isChecked());
		click(R.id.hold);
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(leg.isHeld());
		deliver();

		assertEquals("Hold,End call", tapRow(0));
		clickQuickAction("End call");
		mRig.awaitLeg(leg, "ended");
		mRig.awaitNoCalls();
	}

	@Test
	public void muteTakesTheMicrophoneLevelsAndSpeakerTurnsOnAndOff() throws Exception {
		callAndConnect("1002");
		deliver();
		AudioManager audio = (AudioManager) mRig.app.getSystemService(Context.AUDIO_SERVICE);
		// The mute button opens the levels as quick actions. Mute stores gain 0 and High stores 3;
		// the default of 1 in getInt keeps a missing value from passing either check.
		click(R.id.mute);
		assertEquals("Mute,Low,Normal,High", joined(quickActions()));
		clickQuickAction("Mute");
		assertTrue(audio.isMicrophoneMute());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mRig.app).getInt("sp_mic_gain", 1));
		click(R.id.mute);
		clickQuickAction("High");
		assertFalse(audio.isMicrophoneMute());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mRig.app).getInt("sp_mic_gain", 1));

		click(R.id.speaker);
		assertTrue(audio.isSpeakerphoneOn());
		// Pause and resume show the speaker toggle is restored from the audio state.
		mController.pause().resume();
		assertTrue(((android.widget.ToggleButton) mScreen.findViewById(R.id.speaker)).isChecked());
		click(R.id.speaker);
		assertFalse(audio.isSpeakerphoneOn());
	}

	private static String joined(List<TextView> views) {
		StringBuilder sb = new StringBuilder();
		for (TextView view : views) {
			sb.append(sb.length() > 0 ? "," : "").append(view.getText());
		}
		return sb.toString();
	}

	@Test
	public void keypadKeySendsItsDigit() throws Exception {
		final SipPbx.Leg leg = callAndConnect("1002");
		deliver();
		click(R.id.keypad);
		// Two seconds lets the delayed work that shows the keypad finish.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shown(R.id.dtmf_table));
		click(R.id.dtmf7);
		// The digit must reach the PBX's leg as a DTMF event.
		VoipRig.await("the DTMF event", () -> leg.getDtmfEvents().contains(7));
		click(R.id.hide_kp);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shown(R.id.dtmf_table));
	}

	@Test
	public void newCallFromTheKeypadAndFromAPickedContact() throws Exception {
		ContactsProviderRig contacts = ContactsProviderRig.install();
		// The contact's number is formatted; the call expects only its digits: "+1 (003) 1004"
		// becomes "10031004".
		android.net.Uri picked = contacts.addPhone(5, "Carol", "+1 (003) 1004", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		SipPbx.Leg first = callAndConnect("1002");
		deliver();
		click(R.id.new_call);
		// Item 2 of the new-call list opens the number dialog.
		pick(2);
		enterNumber("1003");
		// The first call is held and the new one is active.
		mRig.awaitCalls(1, CallState.UA_STATE_HOLD);
		mRig.awaitCalls(1, CallState.UA_STATE_INCALL);
		assertEquals("1003", mPbx.lastLeg().getCallee());
		deliver();
		assertEquals(2, calls().getChildCount());
		assertTrue(shown(R.id.menu_table_two_calls));
		// The app holds the first call while the new one is on.
		assertTrue(first.isHeld());
		mPbx.hangup(mPbx.lastLeg());
		VoipRig.await("one call left", () -> Receiver.ccCallMgr.getCalls().size() == 1);
		deliver();

		// A transfer begun and dropped leaves the next New call a new call.
		click(R.id.transfer);
		pick(1);
		// Dropping the transfer's number dialog must not leave the transfer pending.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		click(R.id.new_call);
		// Item 1 opens the contact picker, answered below with the stored contact's URI.
		pick(1);
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(mScreen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Shadows.shadowOf(mScreen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		mRig.awaitCalls(1, CallState.UA_STATE_INCALL);
		assertEquals("10031004", mPbx.lastLeg().getCallee());
	}

	@Test
	public void blindTransferAndAttendedTransferWithCompleteTransfer() throws Exception {
		SipPbx.Leg leg = callAndConnect("1002");
		deliver();
		click(R.id.transfer);
		// Item 1 picks a transfer with no second call; item 2 then opens the number dialog.
		pick(1);
		pick(2);
		enterNumber("1003");
		mRig.awaitLeg(leg, "ended");
		// The leg ends by REFER, pointing at the new number at the PBX's domain.
		assertTrue(leg.getReferTo().contains("1003@pbx.test"));
		mRig.awaitNoCalls();
		// The transferred call's media ends with it.
		VoipRig.await("the media to stop", () -> {
			int echoed = leg.getEchoedPackets();
			Thread.sleep(300);
			return leg.getEchoedPackets() == echoed;
		});
		deliver();
		assertTrue(mScreen.isFinishing());

		SipPbx.Leg transferred = callAndConnect("1002");
		deliver();
		click(R.id.hold);
		mRig.awaitCall(CallState.UA_STATE_HOLD);
		deliver();
		click(R.id.transfer);
		// Item 0 places a consultation call to the number first.
		pick(0);
		pick(2);
		enterNumber("1003");
		mRig.awaitCalls(1, CallState.UA_STATE_INCALL);
		SipPbx.Leg target = mPbx.lastLeg();
		assertEquals("1003", target.getCallee());
		deliver();
		// Completing sends the first leg a REFER carrying Replaces for the consultation call.
		click(R.id.complete_transfer);
		mRig.awaitLeg(transferred, "ended");
		assertTrue(transferred.getReferTo().contains("1003@"));
		assertTrue(transferred.getReferTo().contains("Replaces"));
	}

	@Test
	public void swapBetweenTwoCallsAndConferenceThemAndBreakIt() throws Exception {
		SipPbx.Leg first = callAndConnect("1002");
		deliver();
		click(R.id.hold);
		mRig.awaitCall(CallState.UA_STATE_HOLD);
		deliver();
		click(R.id.new_call);
		pick(2);
		enterNumber("1003");
		mRig.awaitCalls(1, CallState.UA_STATE_INCALL);
		SipPbx.Leg second = mPbx.lastLeg();
		deliver();
		// Swap resumes the first call and holds the second.
		click(R.id.swap);
		VoipRig.await("the swap", () -> !first.isHeld() && second.isHeld());
		mRig.awaitCalls(1, CallState.UA_STATE_HOLD);
		deliver();

		// The conference takes both calls off hold; pressing it again leaves exactly one held.
		click(R.id.conference);
		VoipRig.await("the conference", () -> !first.isHeld() && !second.isHeld());
		mRig.awaitCalls(2, CallState.UA_STATE_INCALL);
		deliver();
		assertTrue(((android.widget.ToggleButton) mScreen.findViewById(R.id.conference)).isChecked());
		click(R.id.conference);
		VoipRig.await("the conference broken", () -> first.isHeld() != second.isHeld());
		mRig.awaitCalls(1, CallState.UA_STATE_HOLD);

		// Ending one of two calls from its row leaves the other.
		deliver();
		// Finds which row shows the held call by comparing the adapter's first item with the held
		// call, without assuming the list order.
		int held = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_HOLD).get(0) == calls().getAdapter().getItem(0) ? 0 : 1;
		assertEquals("Resume,End call", tapRow(held));
		clickQuickAction("End call");
		// Whichever leg the PBX sees as held must be the one that ends.
		VoipRig.await("the held call to end", () -> (first.isHeld() ? first : second).getState().equals("ended"));
		mRig.awaitCalls(1, CallState.UA_STATE_INCALL);
		assertEquals(1, Receiver.ccCallMgr.getCalls().size());
		deliver();
		assertEquals(1, calls().getChildCount());
	}
}
