package org.lansavel.voip;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.lansavel.customer.VoipConfig;
import org.lansavel.db.StorageHandler;
import org.lansavel.stubs.SipPbx;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xbill.DNS.Lookup;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * VoIP as the app runs it, for the tests: a SIP PBX stand-in with user 1001, a configuration that
 * points at it, Wi-Fi up, and a microphone that delivers in real time.
 */
public class VoipRig {

	public final SipPbx pbx;
	public final Application app;
	public final org.lansavel.db.ConfigInterface config;

	public VoipRig() throws Exception {
		pbx = new SipPbx("pbx.test", 0, 0);
		pbx.addUser("1001", "secret1001");
		useDnsOf(pbx);

		app = RuntimeEnvironment.getApplication();
		StorageHandler.getInstance().closeDB();
		config = org.lansavel.db.ConfigInterface.getInstance();
		config.setDBConfiguration("<configuration version=\"1\" customerNumber=\"7\">"
				+ "<mainMode>1</mainMode><proxy>pbx.test</proxy><register>pbx.test</register>"
				+ "<registerPort>" + pbx.getSipPort() + "</registerPort><registerUser>1001</registerUser>"
				+ "<registerPassword>secret1001</registerPassword><puid>1001</puid>"
				+ "<VOIPAutoConnectEn>1</VOIPAutoConnectEn><VOIPAutoConnectVal>20</VOIPAutoConnectVal>"
				+ "<VOIPAnyType>0</VOIPAnyType></configuration>");
		config.initConfig();
		// As the app's start does.
		ApplicationContext.set(app);
		ConfigInterface.setInterface(new VoipConfig());
		Receiver.mContext = app;
		// The VoIP library on its own: no LAN client of the app's.
		Receiver.setLanClient(null);

		prepareHost(app);
	}

	/** The app's SIP domain, pbx.test, resolves through the PBX stand-in's DNS. */
	public static void useDnsOf(SipPbx pbx) {
		System.setProperty("dns.server", "127.0.0.1:" + pbx.getDnsPort());
		System.setProperty("sip.local_address", "127.0.0.2");
		org.xbill.DNS.ResolverConfig.refresh();
		Lookup.refreshDefault();
		Lookup.getDefaultCache(org.xbill.DNS.DClass.IN).clearCache();
	}

	/** The host's part: Wi-Fi up, and a microphone that delivers in real time. */
	public static void prepareHost(Application app) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A microphone that delivers in real time, 16 bytes a millisecond at 8000 Hz.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Ends the calls that a test left, then VoIP; the engine stays for the next test. */
	public void close() {
		if (Receiver.ccCallMgr != null) {
			for (SipCallInfo call : new java.util.ArrayList<SipCallInfo>(Receiver.ccCallMgr.getCalls())) {
				Receiver.engine(app).rejectcall(call.getCallID());
			}
		}
		Receiver.stopVoIP();
		pbx.close();
		forgetInstall();
	}

	/**
	 * Each test's application is a new install: the singletons of this one forget its
	 * configuration, so that the next one's start finds a new install's.
	 */
	public static void forgetInstall() {
		StorageHandler.getInstance().updateField(StorageHandler.CONFIGURATION, null);
		org.lansavel.db.ConfigInterface.getInstance().initConfig();
		StorageHandler.getInstance().closeDB();
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	public void awaitRegistered(boolean registered) throws Exception {
		// The app acts on its own register agent's state, which follows the PBX's table.
		await(registered ? "registration" : "unregistration",
				() -> pbx.isRegistered("1001") == registered && Receiver.isRegistered(app) == registered);
	}

	/** Starts VoIP as the policy does and waits until the app is registered. */
	public void register() throws Exception {
		Receiver.refreshVoipState();
		awaitRegistered(true);
	}

	/** Waits until the first call is in state. */
	public void awaitCall(CallState state) throws Exception {
		await("a call in " + state, () -> {
			SipCallInfo info = Receiver.ccCallMgr.getCallInfo(-1);
			return info != null && info.getSipCallAgentState() == state;
		});
	}

	/** Waits until count calls are in state. */
	public void awaitCalls(int count, CallState state) throws Exception {
		await(count + " calls in " + state, () -> Receiver.ccCallMgr.getCallsByState(state).size() == count);
	}

	public void awaitNoCalls() throws Exception {
		await("the calls to end", () -> Receiver.ccCallMgr.getCalls().isEmpty());
	}

	public void awaitLeg(SipPbx.Leg leg, String state) throws Exception {
		await("the PBX's leg to be " + state, () -> leg.getState().equals(state));
	}
}
