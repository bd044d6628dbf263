package org.lansavel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.stubs.SipPbx;
import org.lansavel.voip.media.RtpMediaDataSource;
import org.lansavel.voip.sipua.MJSipEngine;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * VoIP as the app runs it: the configuration points at the SIP PBX stand-in, and Receiver starts
 * the engine, which registers, places and takes calls with media.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	private VoipRig mRig;
	private SipPbx mPbx;
	private Application mApp;
	private org.lansavel.db.ConfigInterface mConfig;

	@Before
	public void setUp() throws Exception {
		mRig = new VoipRig();
		mPbx = mRig.pbx;
		mApp = mRig.app;
		mConfig = mRig.config;
	}

	@After
	public void tearDown() {
		mRig.close();
	}

	/**
	 * The running app's engine, through which the tests answer, end and control calls.
	 */
	private MJSipEngine engine() {
		return Receiver.engine(mApp);
	}

	private void awaitEcho() throws Exception {
		// Both counters are taken before the wait, so only packets that flow after this call
		// count.
		final int before = mPbx.lastLeg().getEchoedPackets();
		final float received = RtpMediaDataSource.good;
		VoipRig.await("RTP both ways", new Callable<Boolean>() {
			public Boolean call() {
				// Needs more than five new packets each way: ones the PBX's leg echoed and ones
				// the app's media source counted as received.
				return mPbx.lastLeg().getEchoedPackets() > before + 5 && RtpMediaDataSource.good > received + 5;
			}
		});
	}

	@Test
	public void policyRegistersStopsAndFollowsTheBattery() throws Exception {
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		assertTrue(Receiver.isRegistered(mApp));

		// An auto-connect value of "3" stops VoIP. "1" brings it back, and main mode "0" stops it
		// again.
		mConfig.setVOIPAutoConnectEn("3");
		Receiver.refreshVoipState();
		mRig.awaitRegistered(false);

		mConfig.setVOIPAutoConnectEn("1");
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		mConfig.setGeneralMainMode("0");
		Receiver.refreshVoipState();
		mRig.awaitRegistered(false);

		mConfig.setGeneralMainMode("1");
		// Auto-connect "2" with main mode "1" makes the policy start BatteryService instead of
		// registering. The test runs that service itself and feeds it battery levels.
		mConfig.setVOIPAutoConnectEn("2");
		Receiver.refreshVoipState();
		Intent started = Shadows.shadowOf(mApp).getNextStartedService();
		assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start, so the service is built and started here by hand.
		Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		// Idles the main looper so that the broadcast is handled before the wait. At 50 of 100 the
		// app registers.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		mRig.awaitRegistered(true);
		// At 10 of 100 the app unregisters.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		mRig.awaitRegistered(false);
	}

	@Test
	public void outgoingCallRingsConnectsWithMediaAndHangsUp() throws Exception {
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		assertTrue(Receiver.call(mApp, "1002"));
		VoipRig.await("ringing", new Callable<Boolean>() {
			public Boolean call() {
				// Index -1 asks for the first call, as the rig's awaitCall does.
				SipCallInfo info = Receiver.ccCallMgr.getCallInfo(-1);
				return info != null && info.getState() == SipCallInfo.State.DIALING;
			}
		});
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		// Once the SIP agent is in a call, the call's info shows ACTIVE.
		assertEquals(SipCallInfo.State.ACTIVE, Receiver.ccCallMgr.getCallInfo(-1).getState());
		awaitEcho();

		// The call is ended from the app's side. The PBX's leg must then reach "ended" and the
		// app's call list must become empty.
		engine().rejectcall();
		mRig.awaitLeg(mPbx.lastLeg(), "ended");
		mRig.awaitNoCalls();
	}

	@Test
	public void incomingCallRingsIsAnsweredWithMediaAndEndsByTheFarEnd() throws Exception {
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		// The PBX calls user 1001, the rig's registered user, and returns the leg of that call.
		SipPbx.Leg leg = mPbx.callUser("1001");
		mRig.awaitCall(CallState.UA_STATE_INCOMING_CALL);
		assertEquals(SipCallInfo.State.INCOMING, Receiver.ccCallMgr.getCallInfo(-1).getState());
		assertTrue(Receiver.isRinging());
		mRig.awaitLeg(leg, "ringing");

		// Answering confirms the leg at the PBX and stops the ringing.
		engine().answercall();
		mRig.awaitLeg(leg, "confirmed");
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(Receiver.isRinging());
		awaitEcho();

		// Here the far end hangs up.
		mPbx.hangup(leg);
		mRig.awaitNoCalls();
	}

	@Test
	public void callControlsHoldMuteSpeakerDtmfAndTransfer() throws Exception {
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		Receiver.call(mApp, "1002");
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		// The leg of the call just placed, kept to check hold, DTMF and the transfer from the
		// PBX's side.
		final SipPbx.Leg leg = mPbx.lastLeg();

		engine().hold();
		mRig.awaitCall(CallState.UA_STATE_HOLD);
		assertTrue(leg.isHeld());
		engine().unhold();
		mRig.awaitCall(CallState.UA_STATE_INCALL);
		assertFalse(leg.isHeld());

		// togglemute returns the new state: muted after the first call, unmuted after the second.
		assertTrue(engine().togglemute(-1));
		assertFalse(engine().togglemute(-1));
		assertTrue(engine().speaker(true, -1));
		assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// The digit '5' arrives at the PBX as DTMF event 5.
		engine().info('5', 250);
		VoipRig.await("the DTMF event", new Callable<Boolean>() {
			public Boolean call() {
				return leg.getDtmfEvents().contains(5);
			}
		});

		engine().transfer("1003");
		mRig.awaitLeg(leg, "ended");
		assertTrue(leg.getReferTo().contains("1003@pbx.test"));
		mRig.awaitNoCalls();
	}

	@Test
	public void keepAliveGoesOutAndRegistrationIsRefreshedBeforeItExpires() throws Exception {
		// A 4-second expiry, which the refresh alarm's due time is checked against below.
		mPbx.setExpires(4);
		Receiver.refreshVoipState();
		mRig.awaitRegistered(true);
		final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// An array, because the anonymous Callable can only write through a final variable. Slot 0
		// takes OneShotAlarm, the refresh, and slot 1 takes LoopAlarm, the keep-alive.
		final ShadowAlarmManager.ScheduledAlarm[] armed = new ShadowAlarmManager.ScheduledAlarm[2];
		// The register agent arms both alarms just after it reports the registration.
		VoipRig.await("the refresh and keep-alive alarms", new Callable<Boolean>() {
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
		// The refresh must fall due within the 4000 ms expiry, counted on the elapsed-realtime
		// clock.
		assertTrue(refresh.getTriggerAtMs() - SystemClock.elapsedRealtime() <= 4000);

		// Calls the alarm receivers directly instead of waiting for the alarms to go off.
		new LoopAlarm().onReceive(mApp, new Intent());
		VoipRig.await("a keep-alive", new Callable<Boolean>() {
			public Boolean call() {
				return mPbx.getKeepAlives() > 0;
			}
		});
		// The count taken before the refresh, so only a new registration ends the wait.
		final int registrations = mPbx.getRegistrations();
		new OneShotAlarm().onReceive(mApp, new Intent());
		VoipRig.await("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				return mPbx.getRegistrations() > registrations;
			}
		});
	}
}
