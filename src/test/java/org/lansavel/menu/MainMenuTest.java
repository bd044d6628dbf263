/*
 * Drives MainMenu of an activated install and the screens it opens: the application mode chooser,
 * the about, help, log report and refresh items of the options menu, the account password and PIN,
 * and the VoIP settings. setUp starts MainMenu, then waits for the first sync and for registration
 * on both the app and the PBX side, so each test starts registered. Checks read stored values
 * through ConfigInterface and StorageHandler, and some tests restart the rig to show the values
 * outlast it.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.voip.BatteryService;
import org.lansavel.voip.Receiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import fennofen.iphonenet.R;

/**
 * The main menu of an activated install and the settings screens it opens, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private AppRig mRig;
	private MainMenu mMenu;

	@Before
	public void setUp() throws Exception {
		mRig = new AppRig();
		mRig.activate();
		mRig.restart();
		mMenu = AppRig.start(MainMenu.class);
		AppRig.await("the first sync", () -> !AppState.getInstance().getLastSyncDateTime().equals("Never"));
		awaitRegistered(true);
	}

	@After
	public void tearDown() throws Exception {
		mRig.close();
	}

	/**
	 * Waits on both sides at once, Receiver's registration and the PBX rig's record for user 1001,
	 * so a change seen by only one side does not pass.
	 */
	private void awaitRegistered(boolean registered) throws Exception {
		AppRig.await(registered ? "VoIP registered" : "VoIP unregistered",
				() -> Receiver.isRegistered(mRig.app) == registered && mRig.pbx.isRegistered("1001") == registered);
	}

	private void chooseMode(int mode) throws Exception {
		// Opens the mode dialog and picks by position; idle lets the change run before callers
		// read texts and configuration.
		mMenu.findViewById(R.id.ApplicationMode).performClick();
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(mode);
		AppRig.idle();
	}

	@Test
	public void businessModesAreStoredAndTurnVoipAndPresence() throws Exception {
		ConfigInterface config = ConfigInterface.getInstance();
		BroadsoftManager pbx = BroadsoftManager.getManager();
		// Position 3 shows Offline, stores mainMode 0 and drops both VoIP and presence
		// registration.
		chooseMode(3);
		assertEquals("Offline", AppRig.text(mMenu, R.id.ApplicationModeState));
		assertEquals("0", StorageHandler.getInstance().getField("mainMode"));
		awaitRegistered(false);
		assertFalse(pbx.isRegisteredForPresence());

		chooseMode(1);
		assertEquals("Working remotely", AppRig.text(mMenu, R.id.ApplicationModeState));
		// Working remotely stores rule-set option 2 and brings back both registrations.
		assertEquals(2, config.getGeneralGlbRuleSetOpt());
		awaitRegistered(true);
		AppRig.await("presence registered", () -> pbx.isRegisteredForPresence());

		chooseMode(2);
		assertEquals("Prompt for each call", AppRig.text(mMenu, R.id.ApplicationModeState));
		assertTrue(config.isPromptModeOn());
		chooseMode(0);
		// Position 0 stores 991 and clears the prompt mode that position 2 turned on.
		assertEquals(991, config.getGeneralGlbRuleSetOpt());
		assertFalse(config.isPromptModeOn());
		// A restart reads the mode back.
		mRig.restart();
		assertEquals(991, ConfigInterface.getInstance().getGeneralGlbRuleSetOpt());
	}

	@Test
	public void aboutHelpReportAndRefreshFromTheOptionsMenu() throws Exception {
		// Item 7 shows the about dialog, whose message ends with the version string.
		Shadows.shadowOf(mMenu).clickMenuItem(7);
		assertTrue(AppRig.dialogMessage().endsWith("1.0-42.7"));

		Shadows.shadowOf(mMenu).clickMenuItem(6);
		HelpActivity help = mRig.next(HelpActivity.class);
		// The help link starts an ACTION_VIEW activity, read here from the application's shadow.
		help.findViewById(R.id.helpBottomLink).performClick();
		Intent link = Shadows.shadowOf(mRig.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.provider.example/help", link.getDataString());

		Shadows.shadowOf(mMenu).clickMenuItem(11);
		LogReader report = mRig.next(LogReader.class);
		((EditText) report.findViewById(R.id.issueDsecView)).setText("No ring tone");
		// The submit button is found by its label; the report reaches the provisioning rig
		// form-encoded, hence the plus signs in IssueDescription, and it carries the general log.
		AppRig.viewWithText(report.getWindow().getDecorView(), report.getString(R.string.logger_submit_txt)).performClick();
		assertEquals(report.getString(R.string.logger_issue_reported), AppRig.dialogMessage());
		String sent = mRig.provisioning.getReports().get(0);
		assertTrue(sent.contains("IssueDescription=No+ring+tone"));
		assertTrue(sent.contains("GeneralLog=") && sent.contains("Mmx"));

		// Another client turns do not disturb on; the refresh brings it.
		DoNotDisturb dnd = new DoNotDisturb();
		dnd.setActive(true);
		mRig.changeOnServer(dnd);
		// Before the refresh the local copy still has DND off, so an active value afterwards can
		// only come from the refresh.
		assertFalse(org.lansavel.PbxSettings.getDoNotDisturb().isActive());
		Shadows.shadowOf(mMenu).clickMenuItem(2052);
		mRig.next(ConnectionSplash.class);
		AppRig.await("the refreshed settings", () -> org.lansavel.PbxSettings.getDoNotDisturb().isActive());
		// The start and the refresh take services out of copies; the shared sets keep them all.
		assertEquals(java.util.EnumSet.allOf(PbxService.class), PbxService.PBX_AND_CORPORATE);
		assertTrue(PbxService.PBX_ONLY.contains(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT));
	}

	@Test
	public void accountKeepsAValidPasswordRefusesAnInvalidOneAndKeepsThePin() throws Exception {
		Shadows.shadowOf(mMenu).clickMenuItem(4);
		Account account = mRig.next(Account.class);
		// Row 0 of the account list opens the password screen prefilled with the current password.
		Shadows.shadowOf(account.getListView()).performItemClick(0);
		Password password = mRig.next(Password.class);
		EditText field = (EditText) password.findViewById(R.id.password);
		assertEquals(AppRig.PASSWORD, field.getText().toString());
		// A password with a space is refused with INVALID_PASSWORD, and the field goes back to the
		// stored value.
		field.setText("a b");
		Shadows.shadowOf(password).clickMenuItem(Password.SAVE);
		assertEquals(password.getString(R.string.INVALID_PASSWORD), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString());
		assertEquals(AppRig.PASSWORD, field.getText().toString());
		field.setText("newpass1");
		Shadows.shadowOf(password).clickMenuItem(Password.SAVE);
		// The new password is read from ConfigInterface only after the password screen's result
		// reaches Account.
		AppRig.returnResult(account, password);
		assertEquals("newpass1", ConfigInterface.getInstance().getCallControlPwd());

		Shadows.shadowOf(account.getListView()).performItemClick(1);
		Pin pin = mRig.next(Pin.class);
		EditText pinField = (EditText) pin.findViewById(R.id.pin);
		pinField.setText("4321");
		// The PIN is saved by leaving with the back key, not by a menu item; the field gets focus
		// first.
		pinField.requestFocus();
		pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRig.returnResult(account, pin);
		assertEquals("4321", ConfigInterface.getInstance().getVoicePin());

		// Both values survive the restart, so they were stored and not only held in memory.
		mRig.restart();
		assertEquals("newpass1", ConfigInterface.getInstance().getCallControlPwd());
		assertEquals("4321", ConfigInterface.getInstance().getVoicePin());
	}

	@Test
	public void voipSettingsChoicesAndAccountChangeRegistration() throws Exception {
		mMenu.findViewById(R.id.VoipSettings).performClick();
		VoipSettings settings = mRig.next(VoipSettings.class);
		ConfigInterface config = ConfigInterface.getInstance();

		Shadows.shadowOf(settings.getListView()).performItemClick(0);
		// In row 0, item 2 stores 3 and unregisters, item 1 starts BatteryService, and item 0
		// registers again.
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(2);
		assertEquals(3, config.getVOIPAutoConnectEn());
		awaitRegistered(false);
		Shadows.shadowOf(settings.getListView()).performItemClick(0);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(1);
		assertEquals(BatteryService.class.getName(), Shadows.shadowOf(mRig.app).getNextStartedService().getComponent()
				.getClassName());
		Shadows.shadowOf(settings.getListView()).performItemClick(0);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(0);
		awaitRegistered(true);

		// On Wi-Fi: mobile data only stops VoIP, Wi-Fi only and either bring it back.
		Shadows.shadowOf(settings.getListView()).performItemClick(1);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(2);
		awaitRegistered(false);
		Shadows.shadowOf(settings.getListView()).performItemClick(1);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(1);
		awaitRegistered(true);
		Shadows.shadowOf(settings.getListView()).performItemClick(1);
		Shadows.shadowOf(AppRig.dialog()).clickOnItem(0);
		// Item 0 of row 1 stores 0 as the any-type value and keeps VoIP registered.
		assertEquals(0, config.getVOIPAnyType());
		awaitRegistered(true);

		// Adds 1002 to the PBX rig so the registration the account edits trigger can succeed.
		mRig.pbx.addUser("1002", "secret1002");
		Shadows.shadowOf(settings.getListView()).performItemClick(2);
		VoipAccountSettings account = mRig.next(VoipAccountSettings.class);
		((EditTextPreference) account.findPreference("registrarUser")).setText("1002");
		((EditTextPreference) account.findPreference("puid")).setText("1002");
		((EditTextPreference) account.findPreference("registrarPassword")).setText("secret1002");
		// Setting the user, puid and password preferences re-registers with no save step; the wait
		// needs both the PBX record for 1002 and the app's own state.
		AppRig.await("registered as 1002", () -> mRig.pbx.isRegistered("1002") && Receiver.isRegistered(mRig.app));
		assertEquals("1002", config.getRegisterUser());
	}
}
