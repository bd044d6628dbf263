/*
 * Robolectric tests that drive the app's first screens through an AppRig: a new install going from
 * the splash through sign-in to the main menu, refused sign-ins and their dialogs, an activated
 * install starting on the main menu, activation by code from the advanced settings, and a
 * registration the PBX refuses. Each test gets its own rig, made in setUp and closed in tearDown.
 * Several tests begin with activate then restart, so that they start from an already activated
 * install.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.menu.activation.Activation;
import org.lansavel.menu.activation.ActivationCodeActivity;
import org.lansavel.menu.activation.ManualSignIn;
import org.lansavel.voip.Receiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.os.Looper;
import android.widget.EditText;

import fennofen.iphonenet.R;

/**
 * The start of the app and the sign-in, against the provisioning, SIP and OCI stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

	private AppRig mRig;

	@Before
	public void setUp() throws Exception {
		mRig = new AppRig();
	}

	@After
	public void tearDown() throws Exception {
		// JUnit runs @After even when the test fails, so the rig is closed after every test.
		mRig.close();
	}

	@Test
	public void newInstallStartsOnTheSplashThenSignsInToTheMainMenu() throws Exception {
		AppRig.start(SplashScreen.class);
		// Advances the main looper by two seconds of simulated time, so the work the splash has
		// posted for that span runs before the next screen is looked for.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ManualSignIn signIn = mRig.next(ManualSignIn.class);
		// On a new install the sign-in screen opens with the sign-in-required dialog.
		assertEquals(signIn.getString(R.string.sign_in_required_msg), AppRig.dialogMessage());

		((EditText) signIn.findViewById(R.id.username)).setText(AppRig.USER);
		((EditText) signIn.findViewById(R.id.password)).setText(AppRig.PASSWORD);
		signIn.findViewById(R.id.submitButton).performClick();
		MainMenu menu = mRig.next(MainMenu.class);
		// A successful sign-in stores a customer number, 42 here, where the refused sign-ins of
		// another test leave -1.
		assertEquals("42", org.lansavel.db.ConfigInterface.getInstance().getCustomerNumber());
		assertEquals(menu.getString(R.string.activation_success_message), AppRig.dialogMessage());
		AppRig.await("VoIP registered", () -> Receiver.isRegistered(mRig.app) && mRig.pbx.isRegistered("1001"));
		// The last sync time reads "Never" until the PBX settings arrive, so the wait ends once it
		// has changed.
		AppRig.await("the PBX settings", () -> !AppState.getInstance().getLastSyncDateTime().equals("Never"));
		assertTrue(AppRig.text(menu, R.id.LastSyncTextView).startsWith("Last Sync "));
	}

	@Test
	public void splashShownAgainKeepsCallScreensOutOfRecents() throws Exception {
		// Resets the shared flag to NEW_TASK alone, so the exclude-from-recents bit checked below
		// can only have been added by the splash starts that follow.
		org.lansavel.phoneListener.Caller.FLAG_ACTIVITY_NEW = android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
		AppRig.start(SplashScreen.class).finish();
		AppRig.start(SplashScreen.class);
		assertTrue((org.lansavel.phoneListener.Caller.FLAG_ACTIVITY_NEW
				& android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
	}

	private ManualSignIn signIn(String user, String password) throws Exception {
		ManualSignIn signIn = AppRig.start(ManualSignIn.class);
		// Reads the dialog that the fresh screen opens with before submitting; its text is not
		// checked here.
		AppRig.dialogMessage();
		((EditText) signIn.findViewById(R.id.username)).setText(user);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.submitButton).performClick();
		return signIn;
	}

	@Test
	public void signInRefusalsEachGiveTheirDialog() throws Exception {
		// Four refusals in turn, each on a fresh sign-in screen: a wrong password, an unknown
		// user, an empty username, and no connection.
		ManualSignIn signIn = signIn(AppRig.USER, "wrong");
		assertEquals(signIn.getString(R.string.wrong_password_msg), AppRig.dialogMessage());
		signIn = signIn("nobody@pbx.test", "x");
		assertEquals(signIn.getString(R.string.activation_failed_wrong_username), AppRig.dialogMessage());
		signIn = signIn("", "x");
		assertEquals(signIn.getString(R.string.validation_no_username), AppRig.dialogMessage());
		// With the rig's proxy turned off, the right credentials now fail with the no-connection
		// message.
		mRig.proxy(false);
		signIn = signIn(AppRig.USER, AppRig.PASSWORD);
		assertEquals(signIn.getString(R.string.activation_failed_no_connection), AppRig.dialogMessage());
		// None of the refused sign-ins stored a customer number, so it stays -1.
		assertEquals("-1", org.lansavel.db.ConfigInterface.getInstance().getCustomerNumber());
	}

	@Test
	public void activatedInstallStartsOnTheMainMenuWithVoipRegistering() throws Exception {
		// Activates and then restarts, so the splash below starts an already activated install.
		mRig.activate();
		mRig.restart();
		AppRig.start(SplashScreen.class);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mRig.next(MainMenu.class);
		AppRig.await("VoIP registered", () -> Receiver.isRegistered(mRig.app) && mRig.pbx.isRegistered("1001"));
	}

	@Test
	public void activationCodeFromTheAdvancedSettingsActivatesAndBadCodesAreRefused() throws Exception {
		mRig.activate();
		mRig.restart();
		MainMenu menu = AppRig.start(MainMenu.class);
		// Menu item 4 leads to the account list, and its item 2 leads to the advanced settings, as
		// the next two screens the test expects show.
		Shadows.shadowOf(menu).clickMenuItem(4);
		Account account = mRig.next(Account.class);
		Shadows.shadowOf(account.getListView()).performItemClick(2);
		AdvancedSettings advanced = mRig.next(AdvancedSettings.class);
		advanced.findViewById(R.id.activation).performClick();
		Activation activation = mRig.next(Activation.class);
		// The host runs a tab's activity: the second tab's, the activation code.
		android.widget.TabHost.TabSpec tab = Shadows.shadowOf(activation.getTabHost()).getSpecByTag(
				String.valueOf(R.string.activation_code));
		// The code screen is built from the tab's own intent and set up here, so its views can be
		// reached and clicked directly.
		ActivationCodeActivity codeScreen = org.robolectric.Robolectric.buildActivity(ActivationCodeActivity.class,
				Shadows.shadowOf(tab).getContentAsIntent()).setup().get();
		EditText code = (EditText) codeScreen.findViewById(R.id.code);

		// Five digits are refused with the length message. Ten digits get past that check and are
		// refused as a failed code. Only AppRig.CODE activates.
		code.setText("12345");
		codeScreen.findViewById(R.id.submitButton).performClick();
		assertEquals(codeScreen.getString(R.string.validation_code_length), AppRig.dialogMessage());
		code.setText("9999999999");
		codeScreen.findViewById(R.id.submitButton).performClick();
		assertEquals(codeScreen.getString(R.string.activation_code_failed), AppRig.dialogMessage());
		code.setText(AppRig.CODE);
		codeScreen.findViewById(R.id.submitButton).performClick();
		MainMenu activated = mRig.next(MainMenu.class);
		assertEquals(activated.getString(R.string.activation_success_message), AppRig.dialogMessage());
	}

	@Test
	public void registrationThatThePbxRefusesBringsUpTheAlertWithItsCode() throws Exception {
		mRig.activate();
		// Changes user 1001's password on the PBX after activation, so the stored password no
		// longer matches and the registration after restart is refused with 403, which the alert's
		// message ends with.
		mRig.pbx.addUser("1001", "changed");
		mRig.restart();
		AlertAcitivity alert = mRig.next(AlertAcitivity.class);
		assertTrue(AppRig.text(alert, R.id.message).endsWith("(403)"));

		// Sets the register user and puid to 1999, then stops and refreshes VoIP so that it
		// registers again as 1999, which the PBX refuses with 404.
		org.lansavel.db.ConfigInterface.getInstance().setRegisterUser("1999");
		org.lansavel.db.ConfigInterface.getInstance().setPuid("1999");
		Receiver.stopVoIP();
		Receiver.refreshVoipState();
		alert = mRig.next(AlertAcitivity.class);
		assertTrue(AppRig.text(alert, R.id.message).endsWith("(404)"));
	}
}
