/*
 * Drives a SIP user agent on the device. It builds a user profile from ConfigInterface and shared
 * preferences, configures the static SipStack, and creates a SipProvider that carries a call
 * agent, a register agent and a keep-alive thread. Registration waits on a small state machine
 * shared with DNS resolution: updateDNS starts a lookup, and StartEngine and onResolverResult each
 * move the state on, so whichever finishes second sets the outbound proxy from the "dns"
 * preference, registers and listens. Registration callbacks update the notification, release the
 * wake lock and pass credential errors on. Call controls mostly forward to the SipCallsAgent and
 * only log when it is null.
 */
package org.lansavel.voip.sipua;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Vector;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.ConfigInterface;
import org.lansavel.voip.ConnectionEnum;
import org.lansavel.voip.LoopAlarm;
import org.lansavel.voip.OneShotAlarm;
import org.lansavel.voip.R;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.network.DNSResolver;
import org.lansavel.voip.network.DNSResolverListener;
import org.lansavel.voip.network.KASipThrd;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.lansavel.voip.zoolu.net.IpAddress;
import org.lansavel.voip.zoolu.net.SocketAddress;
import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;
import org.lansavel.voip.zoolu.sip.provider.SipStack;

/**
 * Entry point to the SIP stack.
 */
public class MJSipEngine implements SipRegisterAgentListener, DNSResolverListener {

	public static final int INITIALIZED = 2;
	public static final int UNINITIALIZED = 0;
	public static final String VERSION = "1.0";
	/**
	 * Static partial wake lock shared by every engine instance, created on the first StartEngine.
	 * register() and unregister() acquire it after a request is sent; a registration callback or
	 * halt() releases it.
	 */
	static PowerManager.WakeLock wl;
	/**
	 * Counts DNS lookups started by updateDNS; it only appears in log lines.
	 */
	private static int dns_count = 0;
	/**
	 * Latest resolver answer, set to null when a new lookup starts; registerRetry takes further
	 * hosts from it.
	 */
	private DNSResolver.DNSContainer m_container;
	/**
	 * Failure text for which the error handler last ran. A success, or a changed password in
	 * StartEngine, resets it to null.
	 */
	private String failureResult;
	/**
	 * Uptime in milliseconds of the last haltConnections call, used to throttle it in
	 * onUaRegistrationFailure.
	 */
	static long lasthalt=0;

	/**
	 * Read and changed under synchronized(this) in StartEngine, updateDNS and onResolverResult;
	 * updateDNS reads it before taking the lock.
	 */
	private EngineState state;
	private ConfigInterface mConfig;

	private SipProvider sip_provider;

	private SipCallsAgentProfile user_profile;

	/**
	 * Password seen by the previous StartEngine, compared with the new one to decide whether
	 * failureResult is reset.
	 */
	private String register_password;

	private SipRegisterAgent ra;
	private SipCallsAgent ua;

	private KASipThrd ka;
	String lastmsgs;

	/**
	 * Starts idle with an empty password and no profile, so register() returns early until
	 * StartEngine has built a profile.
	 */
	public MJSipEngine() {

		state = EngineState.ENG_IDLE;

		register_password = "";
		user_profile = null;

		state = EngineState.ENG_IDLE;

	}

	/**
	 * The three media getters return 0 or an empty string while no call agent exists, for example
	 * before StartEngine or after halt.
	 */
	public int getRemoteVideo() {
		if (ua != null)
			return ua.remote_video_port;
		else
			return 0;
	}

	public int getLocalVideo() {
		if (ua != null)
			return ua.local_video_port;
		else
			return 0;
	}

	public String getRemoteAddr() {
		if (ua != null)
			return ua.remote_media_address;
		else
			return "";
	}

	/**
	 * Builds the profile, stack settings, provider and agents, then joins the DNS handshake.
	 * Returns false if any step throws, such as a non-numeric register port or a failed package
	 * lookup, and true otherwise, even when registration is still pending.
	 */
	public boolean StartEngine() {

		MmxLog.d("MJSipEngine: StartEngine: ");
		
		try {


			PowerManager pm = (PowerManager) getUIContext().getSystemService(Context.POWER_SERVICE);
			if (wl == null)
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainMenu.MJSipEngine");

			user_profile = new SipCallsAgentProfile();

			user_profile.auth_username = ConfigInterface.getInstance().getRegisterUser();
			user_profile.username = ConfigInterface.getInstance().getPuid();
			if (user_profile.username != null && user_profile.username.indexOf('@') > -1)
				user_profile.username = user_profile.username.substring(0, user_profile.username.indexOf('@'));

			user_profile.passwd = ConfigInterface.getInstance().getRegisterPassword();
			// A new password clears the remembered failure, so the error handler can fire again
			// even if the same failure text comes back.
			if (!register_password.equals(user_profile.passwd))
				failureResult = null;

			register_password = user_profile.passwd;
			// The registrar name is the realm, with the proxy used when no register server is
			// configured.
			if (ConfigInterface.getInstance().getRegister().length() == 0)
				user_profile.realm = ConfigInterface.getInstance().getProxy();
			else
				user_profile.realm = ConfigInterface.getInstance().getRegister();

			System.out.println("Authorized user: " + user_profile.auth_username + " User: " + user_profile.username);
			SipStack.init(null);

			SipStack.debug_level = 0;

			SipStack.max_retransmission_timeout = 4000;
			SipStack.transaction_timeout = 30000;

			SipStack.default_transport_protocols = new String[1];
			// Transport comes from the "protocol" preference. When it is unset, the default is tcp
			// for one specific realm and udp for all others.
			SipStack.default_transport_protocols[0] = PreferenceManager.getDefaultSharedPreferences(
					getUIContext()).getString("protocol", (user_profile.realm.equals("pbxes.org")) ? "tcp" : "udp");

			// Integer.valueOf throws NumberFormatException on a non-numeric port, which the catch
			// below turns into a false return.
			SipStack.default_port = Integer.valueOf(ConfigInterface.getInstance().getRegisterPort()).intValue();

			String ua_info = "MainMenu/"
					+ getUIContext().getPackageManager().getPackageInfo(getUIContext().getPackageName(), 0).versionName 
					+ "/" + Build.MODEL;

			// The stack's user-agent string is replaced only while it still holds its built-in
			// default.
			if (SipStack.ua_info.equalsIgnoreCase("mjsip stack 1.6"))
				SipStack.ua_info = ua_info;
			SipStack.server_info = ua_info;

			 IpAddress.setLocalIpAddress();

			MmxLog.d("MJSipEngine: StartEngine: new SipProvider");

			sip_provider = new SipProvider(IpAddress.localIpAddress, 0);

			if (user_profile.username != null && user_profile.username.indexOf('@') == -1)
				user_profile.contact_url = user_profile.username + "@" + IpAddress.localIpAddress
						+ ((sip_provider.getPort() != 0) ? (":" + sip_provider.getPort()) : "");
			else
				user_profile.contact_url = user_profile.username;

			if (PreferenceManager.getDefaultSharedPreferences(getUIContext()).getString("fromuser", "").length() == 0)
				if (user_profile.username.indexOf('@') == -1)
					user_profile.from_url = user_profile.username + "@" + user_profile.realm;
				else
					user_profile.from_url = user_profile.username;
			else
				user_profile.from_url = (PreferenceManager.getDefaultSharedPreferences(getUIContext()).getString(
						"fromuser", ""))
						+ "@" + user_profile.realm;

			// Sets the outbound proxy from the stored "dns" preference if the new provider has
			// none yet.
			CheckEngine();

			ua = new SipCallsAgent(sip_provider, user_profile);
			ra = new SipRegisterAgent(sip_provider, this, user_profile);
			ka = new KASipThrd(sip_provider, 100000);

			// Handshake with onResolverResult. If the lookup is still running, REG_INIT tells the
			// resolver callback to register later. If it already finished, this thread registers
			// now. Idle or failed states leave registration to a later register() call.
			synchronized (this) {

				switch (state) {

				case ENG_REG_INIT:
					break;

				case ENG_DNS_RESOLVING:
					state = EngineState.ENG_REG_INIT;
					break;

				case ENG_DNS_RESOLVED:
					state = EngineState.ENG_IDLE;

					setOutboundProxy();
					register();
					listen();
					break;

				case ENG_REG_FAILED:
				case ENG_IDLE:
					break;

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	void setOutboundProxy() {
		String thedns = PreferenceManager.getDefaultSharedPreferences(getUIContext()).getString("dns", "");
		if( thedns.indexOf(':')>-1 )
			;
		else
		thedns+=":" + SipStack.default_port;
		sip_provider.setOutboundProxy(new SocketAddress(thedns));
	}

	public void CheckEngine() {
		if (sip_provider != null&&!sip_provider.hasOutboundProxy() ) {
			setOutboundProxy();

		}

	}

	public Context getUIContext() {
		return Receiver.mContext;
	}

	/**
	 * Refreshes the registration. A CurrentState of 2 is reset to 0 first, and the original value
	 * is passed on so register() skips the "registering" notification for this refresh.
	 */
	public void expire() {
		if(ra!=null)
		{
		int originalState = ra.CurrentState;
		if (ra.CurrentState == 2)
			ra.CurrentState = 0;
		register(originalState);
		}
		else
			MmxLog.d("MJSipEngine: expire: SipRegisterAgent is null");
	}
	
	/**
	 * Holds the class lock shared with register, halt and the registration callbacks. It resets
	 * the agent state, and only when the un-REGISTER is sent does it call the LoopAlarm timer with
	 * 0, show the registering text and hold the wake lock until a callback.
	 */
	public void unregister() {
		MmxLog.d("MJSipEngine: unregister: SYNC waiting for single object");
		synchronized(MJSipEngine.class) {
			MmxLog.d("MJSipEngine: unregister: SYNC inside 1");
			if (ra != null)
				ra.CurrentState = 0;
			if (ra != null && ra.unregister())
			{
				MmxLog.d("MJSipEngine: unregister: SYNC inside 2");
				Receiver.alarm(0, LoopAlarm.class);
				Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, getUIContext().getString(R.string.reg), R.drawable.sym_presence_idle, 0);
				wl.acquire();
			}
		}
		MmxLog.d("MJSipEngine: unregister: SYNC waiting for single object done");
	}

	/**
	 * Passes -1, which is never 2, so the registering notification is always shown.
	 */
	public void register() {
		register(-1);
	}

	/**
	 * Returns without action when there is no profile or the user or realm is empty. Otherwise it
	 * rebuilds the contact from the current local address and then unregisters, postpones, or
	 * sends a REGISTER. Any exception is printed and swallowed.
	 */
	public void register(int originalState) {

		try {

			if (user_profile == null || user_profile.username.equals("") || user_profile.realm.equals(""))
				return;
			// Refresh the local IP only while no call is active or on hold
	        if (Receiver.ccCallMgr == null ||
				(Receiver.ccCallMgr != null &&
				 !( (Receiver.ccCallMgr.getCallsByState(SipCallsAgent.CallState.UA_STATE_INCALL) != null) ||
					(Receiver.ccCallMgr.getCallsByState(SipCallsAgent.CallState.UA_STATE_HOLD) != null))
				)
		    )
				IpAddress.setLocalIpAddress();

			if (user_profile.username.indexOf('@') == -1)
				user_profile.contact_url = user_profile.username + "@" + IpAddress.localIpAddress
						+ ((sip_provider.getPort() != 0) ? (":" + sip_provider.getPort()) : "");
			else {
				int l_ind = user_profile.username.indexOf('@');
				user_profile.contact_url = user_profile.username.substring(0, l_ind) + "@" + IpAddress.localIpAddress
						+ ((sip_provider.getPort() != 0) ? (":" + sip_provider.getPort()) : "");
			}	
		
			SipCallInfo tmpCallInfo = null; 
			if(Receiver.ccCallMgr !=null) 
	        { 
				tmpCallInfo = Receiver.ccCallMgr.getCallInfo(-1); 
	        } 
			// A known call that is neither in progress nor on hold, combined with no data
			// connection, leads to unregistering instead of registering.
			if(tmpCallInfo != null && 
					!((tmpCallInfo.getSipCallAgentState() == 
						SipCallsAgent.CallState.UA_STATE_INCALL || 
						tmpCallInfo.getSipCallAgentState() == 
						SipCallsAgent.CallState.UA_STATE_HOLD)) && 
						Receiver.isNetAvailable(ConfigInterface.getInstance().getVOIPAnyType())== ConnectionEnum.DATA_CONNECTION_NONE) 
			{
					MmxLog.d("register() isNetAvailable failed."); 
					unregister(); 
			} 
			 else if (IpAddress.localIpAddress.equals("127.0.0.1")) {
			 	MmxLog.d("MJSipEngine: register: loopback IP, Wait for real IP");
				Receiver.reRegister(30);
			}
			else
				{
			       MmxLog.d("MJSipEngine: register: SYNC waiting for single object");
			       synchronized(MJSipEngine.class) {
			          MmxLog.d("MJSipEngine: register: SYNC inside");
				   if( ra!=null&&ra.register() )
				   {
					if(originalState != 2)
						Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, getUIContext().getString(R.string.reg), R.drawable.sym_presence_idle, 0);
					// Held until onUaRegistrationSuccess, onUaRegistrationFailure or halt releases
					// it.
					wl.acquire();
				   }
				   else 
				   {
					println("register() " + (ra==null?"ra is null.":"register failed."));
				   }
			       }
			       MmxLog.d("MJSipEngine: register: SYNC waiting for single object done");
			}
		}
			
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Tears down in order: wake lock, keep-alive timer and thread, register agent with its
	 * one-shot alarm, calls, then the provider. The agent fields become null, so later call
	 * controls only log. State returns to idle and the registration notification is cleared.
	 */
	public void halt() {

		MmxLog.d("MJSipEngine: halt: SYNC waiting for single object");
		synchronized(MJSipEngine.class) {
			MmxLog.d("MJSipEngine: halt: SYNC inside");
			if (wl != null) {
				if (wl.isHeld())
					wl.release();
			}
			if (ka != null) {
				Receiver.alarm(0, LoopAlarm.class);
				ka.halt();
				ka = null;
			}

			if (ra != null) {
				Receiver.alarm(0, OneShotAlarm.class); 
				ra.halt();
				ra = null;
			}
			if (ua != null) {
				ua.hangup();
				ua = null;
			}

			if (sip_provider != null)
				sip_provider.halt();

			state = EngineState.ENG_IDLE;
			Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, null, 0, 0);
		}
		MmxLog.d("MJSipEngine: halt: SYNC waiting for single object done");
	}

	/**
	 * Looser than isRegisteredFinal: any non-idle engine state also counts, such as an ongoing DNS
	 * lookup or a pending registration.
	 */
	public boolean isRegistered() {
		boolean isReg = false;
		if (ra == null)
			isReg = false;
		else {
			println("register() isReg:" + (ra.isRegistered() ? "true" : "false") + " EngineState state: " + state);
			if (ra.isRegistered() || state != EngineState.ENG_IDLE)
				isReg = true;
		}
		return isReg;
	}

	/**
	 * Depends only on the register agent's own final status.
	 */
	public boolean isRegisteredFinal() {
		boolean isReg = false;
		if (ra == null)
			isReg = false;
		else {
			println("register final() isReg:" + (ra.isRegisteredFinal() ? "true" : "false") + "EngineState state: "
					+ state);
			if (ra.isRegisteredFinal())
				isReg = true;
		}
		return isReg;
	}
	
	/**
	 * isRegisteredFinal checks the engine's current agent, not the ra argument, to pick the
	 * available or cleared notification. Resetting subattempts and failureResult lets the next
	 * failure reach the error handler again.
	 */
	@Override
	public void onUaRegistrationSuccess(SipRegisterAgent ra, NameAddress target, NameAddress contact,
			String result, int errorCode) {
			MmxLog.d("MJSipEngine: onUaRegistrationSuccess: SYNC waiting for single object");
			synchronized(MJSipEngine.class) {
				MmxLog.d("MJSipEngine: onUaRegistrationSuccess: SYNC inside");
				if (isRegisteredFinal())
					Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, getUIContext().getString(R.string.regok), R.drawable.sym_presence_available, 0);
				else
					Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, null, 0, 0);
				// Released under the class lock, as halt() does, so the two never both release it.
				if (wl.isHeld())
					wl.release();
			}
			MmxLog.d("MJSipEngine: onUaRegistrationSuccess: SYNC waiting for single object done");
			ra.subattempts = 0;
			failureResult = null;
	}

	@Override
	public void onUaRegistrationFailure(SipRegisterAgent ra, NameAddress target, NameAddress contact,
			String result, int errorCode) {
			
			MmxLog.d("MJSipEngine: onUaRegistrationFailure: " + result);

			MmxLog.d("MJSipEngine: onUaRegistrationFailure: SYNC waiting for single object");
			synchronized(MJSipEngine.class) {
				MmxLog.d("MJSipEngine: onUaRegistrationFailure: SYNC inside");
				Receiver.onText(Receiver.VoIPNotification.REGISTER_NOTIFICATION, getUIContext().getString(R.string.regfailed) + " (" + result + ")", R.drawable.sym_presence_away, 0);
			}
			MmxLog.d("MJSipEngine: onUaRegistrationFailure: SYNC waiting for single object done");
			
			// The 401/403/404 error handler runs only once per distinct failure text. A repeat of
			// the same result stays quiet until a success or a password change clears
			// failureResult. A registrar refuses wrong credentials with 401 or 403.
			if (failureResult == null || !failureResult.equals(result)) {
				failureResult = result;
				switch (errorCode)
				{
				case 401:
				case 403:
				case 404:
					Receiver.getvoipErrorHandler().handleError(errorCode);
					break;
				default:
					break;
				}
			}
			
			synchronized(MJSipEngine.class) {
				if (wl.isHeld())
					wl.release();
			}

			// Drops provider connections at most once every 3000 * 15 = 45000 ms. For example,
			// with lasthalt at 0, a failure at uptime 50000 halts them, but one at 80000 does not.
			if (SystemClock.uptimeMillis() > lasthalt + 3000 * 15) {
				lasthalt = SystemClock.uptimeMillis();
				sip_provider.haltConnections();
			}

			// A late failure of an agent that a restart of the engine has replaced leaves the new
			// start's state alone.
			if (this.ra == ra)
				state = EngineState.ENG_IDLE;

	}

	/**
	 * Ignored while a lookup is running or a registration is waiting for one. Otherwise it counts
	 * the lookup, discards the previous answer, and resolves the proxy over UDP. The answer comes
	 * back through onResolverResult or onResolverError.
	 */
	public void updateDNS() {

		MmxLog.d("MJSipEngine: updateDNS: ");
		if (state == EngineState.ENG_DNS_RESOLVING || state == EngineState.ENG_REG_INIT) {
			println("Resolver not ready.");
			return;
		}
		MmxLog.d("MJSipEngine: updateDNS: 2");
		synchronized (this) {

			++dns_count;
			m_container = null;
			println("Start new DNS resolving: " + dns_count);

			state = EngineState.ENG_DNS_RESOLVING;
			
			String server=ConfigInterface.getInstance().getProxy();

			MmxLog.d("MJSipEngine: updateDNS: server: " + server);

			new DNSResolver(this, server, DNSResolver.ProtocolType.UDP);

		}

	}

	/**
	 * Starts waiting for incoming calls with an empty proxy string. It only logs a note when the
	 * profile has neither audio nor video enabled.
	 */
	public void listen() {

		if (ua == null) {
			println("useragent is null!");
			return;
		} else {
			String proxy = "";
			ua.printLog("UAS: WAITING FOR INCOMING CALL");
			if (ua.user_profile.audio || ua.user_profile.video)
				;
			else
				ua.printLog("ONLY SIGNALING, NO MEDIA");
			ua.listen(proxy);

		}

	}

	public void info(char firstnr, int duration) {
		if (ua == null)
			println("useragent is null!");
		else
			ua.info(firstnr, duration);

	}

	/**
	 * Returns false without dialing unless the registration is final and a data connection is
	 * available; otherwise it returns the agent's result.
	 */
	public boolean call(String target_url) {
		if (ua == null) {
			println("useragent is null!");
			return false;
		} else {
			ua.printLog("UAC: CALLING " + target_url);
			if (isRegisteredFinal()&&
				Receiver.isNetAvailable(ConfigInterface.getInstance().getVOIPAnyType())
				!= ConnectionEnum.DATA_CONNECTION_NONE) {
			      return ua.call(target_url, false);
			}
			else
				return false;
		}
	}

	/**
	 * The optional vararg is the call id; -1 is passed when it is absent.
	 */
	public void answercall(int... incomingCall)
	{
		int call_id = -1;
		if(incomingCall.length > 0)
		{
			call_id = incomingCall[0];
		}
		if (ua == null)
			println("useragent is null!");
		else {
			ua.printLog("MJSipEngine: Answer call: "+call_id);
			ua.accept(
					call_id);
		}
	}

	public void rejectcall(int... incomingCall) {
		int call_id = -1;
		if (incomingCall.length > 0) {
			call_id = incomingCall[0];
		}
		if (ua == null) {
			println("useragent is null!");
		} else {
			ua.printLog("MJSipEngine: Disconnect call");
			ua.hangup(call_id);
		}

	}
	
	/**
	 * The first vararg is the call id, default -1, and the second is the toggle value, default 1.
	 * A NullPointerException from reInvite is printed rather than thrown.
	 */
	public void togglehold(int... incomingCall) {
		int call_id = -1;
		int toggle = 1;
		if (incomingCall.length > 0) {
			call_id = incomingCall[0];
		}
		if(incomingCall.length > 1)
		{
			toggle = incomingCall[1];
		}
		if (ua == null)
			println("useragent is null!");
		else
			try
			{
				ua.reInvite(null, 0, call_id, toggle);
			}
			
			catch (NullPointerException exc) {
				exc.printStackTrace();
			}
			

	}
	
	/**
	 * With no id, the first in-call entry is used for the state check, but reInvite still gets -1.
	 * A re-INVITE is sent only when the checked call is in progress.
	 */
	public void hold(int... incomingCall) {
		int call_id = -1;
		if (incomingCall.length > 0) {
			call_id = incomingCall[0];
		}
		
		if (ua == null)
		{
			println("useragent is null!");
			MmxLog.d("MJSipEngine: won't run Hold");

		}
		else
			{
				SipCallInfo tmpCallInfo = null;
				if(Receiver.ccCallMgr !=null)
				 	{
					if( call_id == -1 )
					{
						Vector<SipCallInfo> tmpVec = Receiver.ccCallMgr.getCallsByState(SipCallsAgent.CallState.UA_STATE_INCALL);
						if(tmpVec == null || tmpVec.isEmpty())
						{
						}
						else
						{
							tmpCallInfo = tmpVec.elementAt(0);
						}
					}
					else
					{
						tmpCallInfo = Receiver.ccCallMgr.getCallInfo(call_id); 
					}
				 	}
				 
				if(tmpCallInfo != null)
				{
					if((tmpCallInfo.getSipCallAgentState() != SipCallsAgent.CallState.UA_STATE_HOLD) && 
															(tmpCallInfo.getSipCallAgentState() == SipCallsAgent.CallState.UA_STATE_INCALL)
						) 
					{ 
						ua.reInvite(null, 0, call_id);
					}
				}
			
		}
		

	}

	/**
	 * Sends the re-INVITE only when the call manager reports this call id as on hold.
	 */
	public void unhold(int... incomingCall) {
		int call_id = -1;
		if (incomingCall.length > 0) {
			call_id = incomingCall[0];
		}
		if (ua == null)
			println("useragent is null!");
		else
        {
			if(Receiver.ccCallMgr !=null&&Receiver.ccCallMgr.getCallInfo(call_id) != null&&Receiver.ccCallMgr.getCallInfo(call_id).getSipCallAgentState() == SipCallsAgent.CallState.UA_STATE_HOLD ) 
			{ 
				ua.reInvite(null, 0, call_id); 
			}			
		}
			
	}
	
	/**
	 * Hands the destination call id and the current call id, default -1, to the agent.
	 */
	public void attendedTransfer(int destinationCallIdforTransfer, int...incomingCall)
	{
		int call_id = -1;
		if(incomingCall.length > 0)
		{
			call_id = incomingCall[0];
		}
		
		if (ua == null)
		{
			println("useragent is null!");			
		}
		else
		{
			ua.printLog("MJSipEngine: attended call transfer, destination call id: "+destinationCallIdforTransfer);
			ua.attendedCallTransfer(destinationCallIdforTransfer, 0, call_id);
		}
	}
	
	/**
	 * Transfers the given call, default -1, to the number in num.
	 */
	public void transfer(String num, int... incomingCall) {
		int call_id = -1;
		if(incomingCall.length > 0)
		{
			call_id = incomingCall[0];
		}
		
		if (ua == null)
			println("useragent is null!");
		else
		{
			ua.printLog("MJSipEngine: Call transfer, number: "+num);
			ua.callTransfer(num, 0, call_id);
		}
	}

	/**
	 * Returns true when the agent reports the media as now muted. The call notification shows the
	 * mute text or the in-progress text, timed from the base of the call info for -1.
	 */
	public boolean togglemute(int id) {
		boolean mstate = false;
		if (ua == null) {
			println("useragent is null!");
			return mstate;
		} else {

			if (ua.muteMediaApplication(id)) {
				mstate = true;
				Receiver.onText(Receiver.VoIPNotification.CALL_NOTIFICATION, getUIContext().getString(R.string.menu_mute), android.R.drawable.stat_notify_call_mute, Receiver.ccCallMgr.getCallInfo(-1).base); 
			}

			else {
				Receiver.onText(Receiver.VoIPNotification.CALL_NOTIFICATION, getUIContext().getString(R.string.card_title_in_progress), R.drawable.stat_sys_phone_call, Receiver.ccCallMgr.getCallInfo(-1).base); 

			}
			return mstate;
		}
	}

	/**
	 * Returns false when no agent exists; otherwise returns the agent's result.
	 */
	public boolean speaker(boolean on, int id) {
		if (ua == null) {
			println("useragent is null!");
			return false;
		}
		return ua.speakerMediaApplication(on, id);
	}

	public boolean getSpeakerOn(int id) {
		if (ua == null) {
			println("useragent is null!");
			return false;
		}
		return ua.getSpeakerOn(id);
	}

	public void setVolumeLevel(boolean up, int id) {
		if (ua == null) {
			println("useragent is null!");
		} else {
			ua.adjustAudioLevel(up, id);
		}
	}
	
	public boolean makeConference()
	{
		return ua.setConference();
	}
	
	public boolean breakConference()
	{
		return ua.removeConference();
	}

	public void keepAlive() {
		// The keep-alive is sent only while confirmed registered with a data connection, and each
		// send schedules the next one through LoopAlarm after KEEP_ALIVE_INTERVAL.
		if (ka!=null&&Receiver.isNetAvailable(ConfigInterface.getInstance().getVOIPAnyType())!= ConnectionEnum.DATA_CONNECTION_NONE&&
				isRegisteredFinal()) {
			try {
				ka.sendToken();
				// If sendToken throws, this rescheduling is skipped, so the keep-alive loop stops
				// until keepAlive is called again.
				Receiver.alarm(Receiver.KEEP_ALIVE_INTERVAL, LoopAlarm.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns to idle, so a StartEngine waiting in REG_INIT does not register from here. Another
	 * attempt is scheduled through Receiver.reRegister(60).
	 */
	@Override
	public void onResolverError(String log) {

		println("Resolver error: " + dns_count);
		println(log);
		state = EngineState.ENG_IDLE;
		Receiver.reRegister(60);
	}

	/**
	 * The chosen host is stored in the "dns" preference before the state switch, so
	 * setOutboundProxy reads it. REG_INIT means StartEngine finished first and registration
	 * happens here. RESOLVING becomes RESOLVED so StartEngine registers. REG_FAILED returns to
	 * idle.
	 */
	@Override
	public void onResolverResult(DNSResolver.DNSContainer answers) {

		println("Resolver succeed: " + dns_count);

		m_container = answers;
		
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getUIContext()).edit();
		if (m_container != null) {
			edit.putString("dns", m_container.getNextHost());
			edit.commit();
		}

		synchronized (this) {

			switch (state) {
			case ENG_REG_FAILED:
				state = EngineState.ENG_IDLE;
				break;
			case ENG_REG_INIT:
				state = EngineState.ENG_IDLE;

				setOutboundProxy();
				register();
				listen();

				break;
			case ENG_DNS_RESOLVING:
				state = EngineState.ENG_DNS_RESOLVED;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Stores the container's next host as the proxy and registers again. Returns false, changing
	 * nothing, once the container has no more hosts.
	 */
	public boolean registerRetry() {

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getUIContext()).edit();
		String nexthost = m_container.getNextHost();

		MmxLog.d("MJSipEngine: registerRetry: nexthost="+ nexthost);
		
		if (nexthost != null) {
			edit.putString("dns", nexthost);
			edit.commit();
			setOutboundProxy();
			register();

			return true;
		}

		return false;
	}

	/**
	 * Sends text to the debug log with a class prefix and brackets.
	 */
	private static void println(String str) {
		MmxLog.d("MJSipEngine: println: [" + str + "]");
	}

	/**
	 * False while no agent exists; otherwise the agent's answer.
	 */
	public boolean isOnCall() {
		if(ua == null)
		{
			return false;
		}
		else
			return ua.getActiveCalls();
	}

	enum EngineState {
		ENG_IDLE, ENG_REG_INIT, ENG_REG_FAILED, ENG_DNS_RESOLVED, ENG_DNS_RESOLVING
	}

}
