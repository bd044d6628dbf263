package org.lansavel.voip;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.sipua.MJSipEngine;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.SipCallConStatus;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.lansavel.voip.sipua.tel.SipCallInfoMgr;
import org.lansavel.voip.sipua.utils.WiFiLockApi;

/**
 * The hub of the VoIP library: owns the SIP engine and the list of calls, applies the VoIP policy
 * of the configuration (whether, and over which link, VoIP runs), rings, keeps the notifications
 * and brings up the in-call screen. As a broadcast receiver it follows the connectivity, headset
 * and dock changes.
 */
public class Receiver extends BroadcastReceiver {

	public enum VoIPNotification {
		REGISTER_NOTIFICATION, CALL_NOTIFICATION, MISSED_CALL_NOTIFICATION
	}

	/** The in-call screen, started by name: the library does not depend on the screens. */
	public static final String IN_CALL_SCREEN = "com.belmevik.voip.mcscreen.InCallScreen";

	/** Seconds between keep-alives. */
	public static final int KEEP_ALIVE_INTERVAL = 15;

	public static SipCallInfoMgr ccCallMgr;
	public static Context mContext;
	public static MediaPlayer ringbackPlayer;
	/** Greater than 0 while a headset is plugged in. */
	public static int headset = -1;
	/** Greater than 0 while the phone is docked. */
	public static int docked = -1;

	private static MJSipEngine mSipEngine;
	private static boolean sVoipStarted;
	private static VoipErrorHandler sVoipErrorHandler;
	private static LanClient sLanClient;
	private static VoIPDummyContacter sVoIPDummyContacter;
	private static String sLastDialedNumber;
	private static Ringtone sRingtone;
	private static WaitingCallRinger sWaitingCallRinger;

	private static Context context() {
		return mContext != null ? mContext : ApplicationContext.get();
	}

	/**
	 * The SIP engine, created with the list of calls on first use.
	 */
	public static synchronized MJSipEngine engine(Context context) {
		if (mContext == null && context != null) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		if (mSipEngine == null) {
			mSipEngine = new MJSipEngine();
			ccCallMgr = new SipCallInfoMgr();
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(Intent.ACTION_DOCK_EVENT);
			mContext.registerReceiver(new Receiver(), filter);
		}
		return mSipEngine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MmxLog.d("Receiver: onReceive: " + action);
		if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
			headset = intent.getIntExtra("state", -1);
		} else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
			docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) & 7;
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (mContext == null) {
				mContext = context.getApplicationContext();
			}
			refreshVoipState();
		}
	}

	// Policy

	public static void refreshVoipState() {
		refreshVoipState(ConfigInterface.getInstance(), context());
	}

	/**
	 * Starts or stops VoIP as the configuration says: main mode off or "never" stops it, "by
	 * battery level" leaves it to BatteryService, "whenever possible" starts it.
	 */
	public static void refreshVoipState(ConfigInterface config, Context context) {
		engine(context);
		int policy = config.getGeneralMainMode() ? config.getVOIPAutoConnectEn() : ConfigInterface.VOIP_NEVER;
		MmxLog.d("Receiver: refreshVoipState: policy " + policy);
		Intent battery = new Intent(mContext, BatteryService.class);
		if (policy == ConfigInterface.VOIP_BATTERY_LEVEL) {
			mContext.startService(battery);
			return;
		}
		mContext.stopService(battery);
		if (policy == ConfigInterface.VOIP_NEVER) {
			stopVoIP();
		} else {
			startVoIP();
		}
	}

	/**
	 * Starts VoIP when a link it may use is up, else waits for one; does nothing while started.
	 */
	public static synchronized void startVoIP() {
		MJSipEngine engine = engine(context());
		ConnectionEnum link = isNetAvailable(ConfigInterface.getInstance().getVOIPAnyType());
		if (link == ConnectionEnum.DATA_CONNECTION_NONE) {
			MmxLog.d("Receiver: startVoIP: no link VoIP may use yet");
			stopVoIP();
			repeatingAlarm(60, CheckDataConnectivityAlarm.class);
			return;
		}
		alarm(0, CheckDataConnectivityAlarm.class);
		if (sVoipStarted) {
			return;
		}
		MmxLog.d("Receiver: startVoIP: over " + link);
		sVoipStarted = true;
		WiFiLockApi.getApi().lock_wifi(mContext, link == ConnectionEnum.DATA_CONNECTION_WIFI);
		engine.updateDNS();
		engine.StartEngine();
	}

	/**
	 * Unregisters and stops the engine; does nothing while stopped.
	 */
	public static synchronized void stopVoIP() {
		if (!sVoipStarted) {
			return;
		}
		MmxLog.d("Receiver: stopVoIP");
		sVoipStarted = false;
		MJSipEngine engine = engine(context());
		engine.unregister();
		engine.halt();
		alarm(0, OneShotAlarm.class);
		alarm(0, LoopAlarm.class);
		WiFiLockApi.getApi().lock_wifi(mContext, false);
	}

	/**
	 * Registers again in seconds, through OneShotAlarm.
	 */
	public static void reRegister(int seconds) {
		alarm(seconds, OneShotAlarm.class);
	}

	/**
	 * Broadcasts to receiver once in seconds; 0 cancels it.
	 */
	public static void alarm(int seconds, Class<?> receiver) {
		Context context = context();
		if (context == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), 0);
		am.cancel(sender);
		if (seconds > 0) {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, sender);
		}
	}

	private static void repeatingAlarm(int seconds, Class<?> receiver) {
		Context context = context();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L,
				seconds * 1000L, sender);
	}

	// Links

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	private static boolean onWifi() {
		if (sLanClient != null) {
			return sLanClient.onWlan();
		}
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isOnCellular() {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isDataConnection() {
		return activeNetwork() != null;
	}

	/**
	 * The link that VoIP may use: anyType 0 Wi-Fi or mobile data, 1 Wi-Fi only, 2 mobile data
	 * only.
	 */
	public static ConnectionEnum isNetAvailable(int anyType) {
		if (anyType != ConfigInterface.VOIP_OVER_3G_ONLY && onWifi()) {
			return ConnectionEnum.DATA_CONNECTION_WIFI;
		}
		if (anyType != ConfigInterface.VOIP_OVER_WIFI_ONLY && isOnCellular()) {
			return ConnectionEnum.DATA_CONNECTION_3G;
		}
		return ConnectionEnum.DATA_CONNECTION_NONE;
	}

	public static boolean isRegistered(Context context) {
		return engine(context).isRegisteredFinal();
	}

	// Calls

	public static void setLastDialedNumber(String number) {
		sLastDialedNumber = number;
	}

	/**
	 * Calls number over VoIP; false when VoIP cannot call now.
	 */
	public static boolean call(Context context, String number) {
		setLastDialedNumber(number);
		return engine(context).call(number);
	}

	public static void onState(CallState state, int id, String caller) {
		onState(state, id, caller, false, false);
	}

	/**
	 * A call changed state: keeps the list of calls in step, rings or stops ringing, keeps the
	 * notification and brings up the in-call screen. id -1 is the first call.
	 */
	public static void onState(CallState state, int id, String caller, boolean noCredit, boolean missedCall) {
		MmxLog.d("Receiver: onState: " + state + " " + id + " " + caller);
		engine(context());
		SipCallInfo info;
		boolean others;
		synchronized (Receiver.class) {
			info = ccCallMgr.getCallInfo(id);
			if (info == null) {
				if (state == CallState.UA_STATE_IDLE) {
					return;
				}
				info = new SipCallInfo();
				info.setCallID(id);
				SipCallConStatus conn = new SipCallConStatus();
				conn.setAddress(caller, null);
				conn.setIncoming(state == CallState.UA_STATE_INCOMING_CALL);
				conn.setCall(info);
				info.setConn(conn);
				ccCallMgr.addCallInfo(info);
			}
			others = false;
			for (SipCallInfo call : ccCallMgr.getCalls()) {
				others |= call != info && !call.isIdle();
			}
			info.setSipCallAgentState(state);
		}
		switch (state) {
		case UA_STATE_OUTGOING_CALL:
			info.setState(SipCallInfo.State.DIALING);
			onText(VoIPNotification.CALL_NOTIFICATION, text(R.string.card_title_dialing), R.drawable.stat_sys_phone_call, 0);
			break;
		case UA_STATE_INCOMING_CALL:
			info.setState(others ? SipCallInfo.State.WAITING : SipCallInfo.State.INCOMING);
			ring(others);
			if (sVoIPDummyContacter != null && caller != null) {
				String[] party = party(caller);
				sVoIPDummyContacter.updateContact(mContext, party[0], party[1]);
			}
			onText(VoIPNotification.CALL_NOTIFICATION, text(R.string.card_title_incoming_call), R.drawable.stat_sys_phone_call, 0);
			break;
		case UA_STATE_INCALL:
			info.setState(SipCallInfo.State.ACTIVE);
			if (info.base == 0) {
				info.base = SystemClock.elapsedRealtime();
			}
			stopRingtone();
			stopRingBack();
			onText(VoIPNotification.CALL_NOTIFICATION, text(R.string.card_title_in_progress), R.drawable.stat_sys_phone_call, info.base);
			break;
		case UA_STATE_HOLD:
			info.setState(SipCallInfo.State.HOLDING);
			onText(VoIPNotification.CALL_NOTIFICATION, text(R.string.card_title_on_hold), R.drawable.stat_sys_phone_call, info.base);
			break;
		case UA_STATE_IDLE:
			info.setState(SipCallInfo.State.DISCONNECTED);
			stopRingtone();
			stopRingBack();
			synchronized (Receiver.class) {
				ccCallMgr.removeCallInfo(info.getCallID());
			}
			if (missedCall && caller != null) {
				onText(VoIPNotification.MISSED_CALL_NOTIFICATION, party(caller)[0], android.R.drawable.stat_notify_missed_call, 0);
			}
			if (ccCallMgr.getCalls().isEmpty()) {
				onText(VoIPNotification.CALL_NOTIFICATION, null, 0, 0);
			}
			break;
		default:
			break;
		}
		// Also after the last call: the screen finds no call on resume and closes.
		moveTop(info.getCallID());
	}

	/** The name (display name, else number) and number of a caller such as "Bob" <sip:1001@host>. */
	private static String[] party(String caller) {
		Matcher m = Pattern.compile("^\\s*(?:\"([^\"]*)\"\\s*)?<?(?:sips?:)?([^@;>]*)").matcher(caller);
		String name = caller;
		String number = caller;
		if (m.find()) {
			number = m.group(2);
			name = m.group(1) != null && m.group(1).length() > 0 ? m.group(1) : number;
		}
		return new String[] { name, number };
	}

	private static String text(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * Brings the in-call screen to the front.
	 */
	public static void moveTop(int callId) {
		Intent intent = new Intent();
		intent.setClassName(mContext, IN_CALL_SCREEN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			MmxLog.w("Receiver: moveTop: " + e);
		}
	}

	private static synchronized void ring(boolean waiting) {
		if (waiting) {
			if (sWaitingCallRinger == null) {
				sWaitingCallRinger = new WaitingCallRinger();
				sWaitingCallRinger.start();
			}
		} else if (sRingtone == null) {
			sRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (sRingtone != null) {
				sRingtone.play();
			}
		}
	}

	public static synchronized void stopRingtone() {
		if (sRingtone != null) {
			sRingtone.stop();
			sRingtone = null;
		}
		if (sWaitingCallRinger != null) {
			sWaitingCallRinger.stopRinger();
			sWaitingCallRinger.interrupt();
			sWaitingCallRinger = null;
		}
	}

	/** Whether a ring for an incoming call is on. */
	public static synchronized boolean isRinging() {
		return sRingtone != null || sWaitingCallRinger != null;
	}

	public static synchronized void stopRingBack() {
		if (ringbackPlayer != null) {
			if (ringbackPlayer.isPlaying()) {
				ringbackPlayer.stop();
			}
			ringbackPlayer.release();
			ringbackPlayer = null;
		}
	}

	// Notifications and hooks

	/**
	 * Shows text in the notification of type, one a type; null text removes it.
	 */
	public static void onText(VoIPNotification type, String text, int icon, long base) {
		Context context = context();
		if (context == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (text == null) {
			nm.cancel(type.ordinal());
			return;
		}
		if (type == VoIPNotification.REGISTER_NOTIFICATION && sLanClient != null && !sLanClient.showRegisterNotfications()) {
			return;
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(text)
				.setOngoing(type != VoIPNotification.MISSED_CALL_NOTIFICATION);
		if (base > 0) {
			builder.setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - base)).setUsesChronometer(true);
		}
		nm.notify(type.ordinal(), builder.build());
	}

	public static void setVoipErrorHandler(VoipErrorHandler handler) {
		sVoipErrorHandler = handler;
	}

	/**
	 * The error handler, or one that does nothing.
	 */
	public static VoipErrorHandler getvoipErrorHandler() {
		if (sVoipErrorHandler != null) {
			return sVoipErrorHandler;
		}
		return new VoipErrorHandler() {
			public void handleError(int code) {
				MmxLog.w("Receiver: no error handler for " + code);
			}

			public boolean handle503() {
				return false;
			}
		};
	}

	public static void setLanClient(LanClient client) {
		sLanClient = client;
	}

	public static void setVoIPDummyContacter(VoIPDummyContacter contacter) {
		sVoIPDummyContacter = contacter;
	}
}
