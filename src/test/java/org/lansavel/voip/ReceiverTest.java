package org.lansavel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.customer.VoipConfig;
import org.lansavel.db.StorageHandler;
import org.lansavel.stubs.SipPbx;
import org.lansavel.voip.media.RtpMediaDataSource;
import org.lansavel.voip.sipua.MJSipEngine;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.xbill.DNS.Lookup;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * VoIP as the app runs it: the configuration points at the SIP PBX stand-in, and Receiver starts
 * the engine, which registers, places and takes calls with media.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	private SipPbx mPbx;
	private Application mApp;
	private org.lansavel.db.ConfigInterface mConfig;

	@Before
	public void setUp() throws Exception {
		mPbx = new SipPbx("pbx.test", 0, 0);
		mPbx.addUser("1001", "secret1001");
		System.setProperty("dns.server", "127.0.0.1:" + mPbx.getDnsPort());
		System.setProperty("sip.local_address", "127.0.0.2");
		org.xbill.DNS.ResolverConfig.refresh();
		Lookup.refreshDefault();
		Lookup.getDefaultCache(org.xbill.DNS.DClass.IN).clearCache();

		mApp = RuntimeEnvironment.getApplication();
		StorageHandler.getInstance().closeDB();
		mConfig = org.lansavel.db.ConfigInterface.getInstance();
		mConfig.setDBConfiguration("<configuration version=\"1\" customerNumber=\"7\">"
				+ "<mainMode>1</mainMode><proxy>pbx.test</proxy><register>pbx.test</register>"
				+ "<registerPort>" + mPbx.getSipPort() + "</registerPort><registerUser>1001</registerUser>"
				+ "<registerPassword>secret1001</registerPassword><puid>1001</puid>"
				+ "<VOIPAutoConnectEn>1</VOIPAutoConnectEn><VOIPAutoConnectVal>20</VOIPAutoConnectVal>"
				+ "<VOIPAnyType>0</VOIPAnyType></configuration>");
		mConfig.initConfig();
		// As the app's start does.
		ApplicationContext.set(mApp);
		ConfigInterface.setInterface(new VoipConfig());
		Receiver.mContext = mApp;

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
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
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	@After
	public void tearDown() {
		Receiver.stopVoIP();
		mPbx.close();
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private void awaitRegistered(final boolean registered) throws Exception {
		await(registered ? "registration" : "unregistration", new Callable<Boolean>() {
			public Boolean call() {
				// The app acts on its own register agent's state, which follows the PBX's table.
				return mPbx.isRegistered("1001") == registered && Receiver.isRegistered(mApp) == registered;
			}
		});
	}

	private MJSipEngine engine() {
		return Receiver.engine(mApp);
	}

	private void awaitCall(final CallState state) throws Exception {
		await("a call in " + state, new Callable<Boolean>() {
			public Boolean call() {
				SipCallInfo info = Receiver.ccCallMgr.getCallInfo(-1);
				return info != null && info.getSipCallAgentState() == state;
			}
		});
	}

	private void awaitNoCalls() throws Exception {
		await("the call to end", new Callable<Boolean>() {
			public Boolean call() {
				return Receiver.ccCallMgr.getCalls().isEmpty();
			}
		});
	}

	private void awaitLeg(final SipPbx.Leg leg, final String state) throws Exception {
		await("the PBX's leg to be " + state, new Callable<Boolean>() {
			public Boolean call() {
				return leg.getState().equals(state);
			}
		});
	}

	private void awaitEcho() throws Exception {
		final int before = mPbx.lastLeg().getEchoedPackets();
		final float received = RtpMediaDataSource.good;
		await("RTP both ways", new Callable<Boolean>() {
			public Boolean call() {
				return mPbx.lastLeg().getEchoedPackets() > before + 5 && RtpMediaDataSource.good > received + 5;
			}
		});
	}

	@Test
	public void policyRegistersStopsAndFollowsTheBattery() throws Exception {
		Receiver.refreshVoipState();
		awaitRegistered(true);
		assertTrue(Receiver.isRegistered(mApp));

		mConfig.setVOIPAutoConnectEn("3");
		Receiver.refreshVoipState();
		awaitRegistered(false);

		mConfig.setVOIPAutoConnectEn("1");
		Receiver.refreshVoipState();
		awaitRegistered(true);
		mConfig.setGeneralMainMode("0");
		Receiver.refreshVoipState();
		awaitRegistered(false);

		mConfig.setGeneralMainMode("1");
		mConfig.setVOIPAutoConnectEn("2");
		Receiver.refreshVoipState();
		Intent started = Shadows.shadowOf(mApp).getNextStartedService();
		assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		awaitRegistered(true);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		awaitRegistered(false);
	}

	@Test
	public void outgoingCallRingsConnectsWithMediaAndHangsUp() throws Exception {
		Receiver.refreshVoipState();
		awaitRegistered(true);
		assertTrue(Receiver.call(mApp, "1002"));
		await("ringing", new Callable<Boolean>() {
			public Boolean call() {
				SipCallInfo info = Receiver.ccCallMgr.getCallInfo(-1);
				return info != null && info.getState() == SipCallInfo.State.DIALING;
			}
		});
		awaitCall(CallState.UA_STATE_INCALL);
		assertEquals(SipCallInfo.State.ACTIVE, Receiver.ccCallMgr.getCallInfo(-1).getState());
		awaitEcho();

		engine().rejectcall();
		awaitLeg(mPbx.lastLeg(), "ended");
		awaitNoCalls();
	}

	@Test
	public void incomingCallRingsIsAnsweredWithMediaAndEndsByTheFarEnd() throws Exception {
		Receiver.refreshVoipState();
		awaitRegistered(true);
		SipPbx.Leg leg = mPbx.callUser("1001");
		awaitCall(CallState.UA_STATE_INCOMING_CALL);
		assertEquals(SipCallInfo.State.INCOMING, Receiver.ccCallMgr.getCallInfo(-1).getState());
		assertTrue(Receiver.isRinging());
		awaitLeg(leg, "ringing");

		engine().answercall();
		awaitLeg(leg, "confirmed");
		awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(Receiver.isRinging());
		awaitEcho();

		mPbx.hangup(leg);
		awaitNoCalls();
	}

	@Test
	public void callControlsHoldMuteSpeakerDtmfAndTransfer() throws Exception {
		Receiver.refreshVoipState();
		awaitRegistered(true);
		Receiver.call(mApp, "1002");
		awaitCall(CallState.UA_STATE_INCALL);
		final SipPbx.Leg leg = mPbx.lastLeg();

		engine().hold();
		awaitCall(CallState.UA_STATE_HOLD);
		assertTrue(leg.isHeld());
		engine().unhold();
		awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(leg.isHeld());

		assertTrue(engine().togglemute(-1));
		assertFalse(engine().togglemute(-1));
		assertTrue(engine().speaker(true, -1));
		assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		engine().info('5', 250);
		await("the DTMF event", new Callable<Boolean>() {
			public Boolean call() {
				return leg.getDtmfEvents().contains(5);
			}
		});

		engine().transfer("1003");
		awaitLeg(leg, "ended");
		assertTrue(leg.getReferTo().contains("1003@pbx.test"));
		awaitNoCalls();
	}

	@Test
	public void keepAliveGoesOutAndRegistrationIsRefreshedBeforeItExpires() throws Exception {
		mPbx.setExpires(4);
		Receiver.refreshVoipState();
		awaitRegistered(true);
		final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm[] armed = new ShadowAlarmManager.ScheduledAlarm[2];
		// The register agent arms both alarms just after it reports the registration.
		await("the refresh and keep-alive alarms", new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
					String target = Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
					if (target.equals(OneShotAlarm.class.getName())) {
						armed[0] = alarm;
					} else if (target.equals(LoopAlarm.class.getName())) {
						armed[1] = alarm;
					}
				}
				return armed[0] != null && armed[1] != null;
			}
		});
		ShadowAlarmManager.ScheduledAlarm refresh = armed[0];
		assertTrue(refresh.getTriggerAtMs() - SystemClock.elapsedRealtime() <= 4000);

		new LoopAlarm().onReceive(mApp, new Intent());
		await("a keep-alive", new Callable<Boolean>() {
			public Boolean call() {
				return mPbx.getKeepAlives() > 0;
			}
		});
		final int registrations = mPbx.getRegistrations();
		new OneShotAlarm().onReceive(mApp, new Intent());
		await("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				return mPbx.getRegistrations() > registrations;
			}
		});
	}
}
