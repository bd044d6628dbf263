package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;

import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.StorageHandler;
import org.lansavel.stubs.OciServer;
import org.lansavel.stubs.ProvisioningServer;
import org.lansavel.stubs.SipPbx;
import org.lansavel.util.ApplicationContext;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.VoipRig;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

/**
 * The whole app on this host, for the screen tests: the SIP PBX, OCI and provisioning stand-ins
 * (the app reaches the provisioning hosts through http.proxyHost and https.proxyHost), Wi-Fi up,
 * and a fresh start of the app's process. The account alice@pbx.test / alicepw signs in to SIP
 * user 1001 and XMPP user alice; the activation code 1234567890 is hers.
 */
public class AppRig {

	public static final String USER = "alice@pbx.test";
	public static final String PASSWORD = "alicepw";
	public static final String CODE = "1234567890";

	public final SipPbx pbx;
	public final OciServer oci;
	public final ProvisioningServer provisioning;
	public final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	private final ProvisioningServer.Account mAccount = new ProvisioningServer.Account(USER, PASSWORD, "1001",
			"secret1001", "alice", "alice1", "+15559100");

	public AppRig() throws Exception {
		pbx = new SipPbx("pbx.test", 0, 0);
		pbx.addUser("1001", "secret1001");
		VoipRig.useDnsOf(pbx);
		oci = new OciServer(0, "stubs/data/oci_users.txt");
		provisioning = new ProvisioningServer(0, pbx.getSipPort(), oci.getPort(), "target/provisioning.p12", "changeit");
		provisioning.addAccount(mAccount);
		provisioning.addCode(CODE, USER);
		proxy(true);

		VoipRig.prepareHost(app);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		Shadows.shadowOf(wifi).setConnectionInfo(info);
		restart();
	}

	/** Points the app's HTTP and HTTPS at the provisioning stand-in, or at nothing. */
	public void proxy(boolean on) {
		for (String scheme : new String[] { "http", "https" }) {
			if (on) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", String.valueOf(provisioning.getPort()));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/**
	 * A new start of the app's process: its singletons forget the last one, and the application
	 * object's onCreate runs again.
	 */
	public void restart() throws Exception {
		Receiver.stopVoIP();
		reset(CustomerFirstTimeInitializer.class, "initialized", false);
		reset(AppState.class, "instance", null);
		reset(org.lansavel.util.contactsapi.ContactsApi.class, "api", null);
		StorageHandler.getInstance().closeDB();
		org.lansavel.db.ConfigInterface.getInstance().initConfig();
		Receiver.mContext = app;
		app.onCreate();
	}

	private static void reset(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The configuration of an activated install, stored as the sign-in stores it. */
	public void activate() {
		org.lansavel.db.ConfigInterface.getInstance().setDBConfiguration(provisioning.configuration(mAccount));
		// The sign-in keeps the software version it was activated with.
		StorageHandler.getInstance().updateField(org.lansavel.menu.activation.ActivationBase.COLUMN_SW_VERSION, "1");
		org.lansavel.db.ConfigInterface.getInstance().initConfig();
	}

	/** Another client of alice's changes a service on the OCI server. */
	public void changeOnServer(org.lansavel.broadsoft.bean.ModifyRequest change) throws Exception {
		final boolean[] done = new boolean[1];
		org.lansavel.broadsoft.manager.BroadsoftManager.getManager().modifyPbx(app,
				new org.lansavel.broadsoft.manager.BroadsoftConfiguration(USER, PASSWORD, "127.0.0.1", oci.getPort()), change,
				(o, data) -> done[0] |= ((org.lansavel.broadsoft.manager.BsMessage) data).getMessageType()
						== org.lansavel.broadsoft.manager.BsMessage.MessageType.SUCCESS);
		await("the other client's change", () -> done[0]);
	}

	public void close() throws Exception {
		sControllers.clear();
		proxy(false);
		if (Receiver.ccCallMgr != null) {
			for (SipCallInfo call : new java.util.ArrayList<SipCallInfo>(Receiver.ccCallMgr.getCalls())) {
				Receiver.engine(app).rejectcall(call.getCallID());
			}
		}
		Receiver.stopVoIP();
		org.lansavel.broadsoft.manager.BroadsoftManager.getManager().unregisterFromPresence();
		pbx.close();
		oci.close();
		provisioning.close();
		VoipRig.forgetInstall();
	}

	// Screens

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until condition holds, running the main looper meanwhile. */
	public static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> sControllers =
			new java.util.HashMap<Activity, org.robolectric.android.controller.ActivityController<?>>();

	/** Starts the activity as the launcher or a test would. */
	public static <T extends Activity> T start(Class<T> type) {
		return setup(Robolectric.buildActivity(type));
	}

	private static <T extends Activity> T setup(org.robolectric.android.controller.ActivityController<T> controller) {
		T activity = controller.setup().get();
		sControllers.put(activity, controller);
		return activity;
	}

	/** The activity comes to the front again, as when the one above it closes. */
	public static void resume(Activity activity) {
		sControllers.get(activity).pause().resume();
		idle();
	}

	/** Waits for the next activity the app starts, expects it of type, and brings it up. */
	public <T extends Activity> T next(Class<T> type) throws Exception {
		await("an activity to start", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = setup(Robolectric.buildActivity(type, intent));
		idle();
		return activity;
	}

	/** The dialog in front, once one shows; "please wait" does not count. */
	public static AlertDialog dialog() throws Exception {
		await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog in front; OK closes it. */
	public static String dialogMessage() throws Exception {
		AlertDialog dialog = dialog();
		String message = Shadows.shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	/** Hands the result that child finished with back to parent, as the host does. */
	public static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
				Shadows.shadowOf(child).getResultIntent());
		idle();
	}

	/** The view below root that shows text. */
	public static android.view.View viewWithText(android.view.View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = viewWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}
}
