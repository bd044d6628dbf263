package org.lansavel.voip.sipua;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.LoopAlarm;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.authentication.DigestAuthentication;
import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;

/**
 * Registers the user's contact with the registrar of its domain (REGISTER, with digest
 * authentication), and unregisters it (Expires 0). The outcome goes to the listener. Once
 * registered, the keep-alive starts and a refresh is set before the registration expires. The
 * last challenge is answered again in the next request, so that an unregister needs one round.
 */
public class SipRegisterAgent {

	/** Seconds a registration is asked for. */
	public static final int EXPIRES = 3600;
	/** How many challenges in a row are answered before giving up. */
	private static final int MAX_SUBATTEMPTS = 3;

	/** 0 not registered, 1 registering, 2 registered. */
	public int CurrentState = 0;
	/** Challenges answered for the current request. */
	public int subattempts = 0;
	/** Seconds that the registrar granted to the last registration. */
	public int expires = EXPIRES;

	private final SipProvider mProvider;
	private final SipRegisterAgentListener mListener;
	private final SipCallsAgentProfile mProfile;
	private final String mCallId;
	private final String mTag;
	private int mCSeq = 0;
	private boolean mHalted;
	private int mChallengeCode;
	private String mChallenge;

	public SipRegisterAgent(SipProvider provider, SipRegisterAgentListener listener, SipCallsAgentProfile profile) {
		mProvider = provider;
		mListener = listener;
		mProfile = profile;
		mCallId = provider.newCallId();
		mTag = provider.newTag();
	}

	private NameAddress target() {
		return NameAddress.parse(mProfile.from_url);
	}

	private NameAddress contact() {
		return NameAddress.parse(mProfile.contact_url);
	}

	/**
	 * Sends a registration unless one is on its way; true when sent.
	 */
	public synchronized boolean register() {
		if (mHalted || CurrentState == 1) {
			return false;
		}
		CurrentState = 1;
		subattempts = 0;
		sendAuthorized(EXPIRES);
		return true;
	}

	/**
	 * Removes the registration (Expires 0); true when sent.
	 */
	public synchronized boolean unregister() {
		if (mHalted) {
			return false;
		}
		CurrentState = 0;
		subattempts = 0;
		sendAuthorized(0);
		return true;
	}

	/**
	 * Stops: nothing more is sent or reported.
	 */
	public synchronized void halt() {
		mHalted = true;
		CurrentState = 0;
	}

	/** Registered or registering. */
	public synchronized boolean isRegistered() {
		return CurrentState != 0;
	}

	/** Registered, as the registrar confirmed. */
	public synchronized boolean isRegisteredFinal() {
		return CurrentState == 2;
	}

	/** Sends with the credentials for the last challenge, if there was one. */
	private void sendAuthorized(int expiresAsked) {
		if (mChallenge == null) {
			send(expiresAsked, null, null);
		} else {
			send(expiresAsked, mChallengeCode == 401 ? "Authorization" : "Proxy-Authorization", DigestAuthentication
					.authorize(mChallenge, "REGISTER", "sip:" + mProfile.realm, mProfile.auth_username, mProfile.passwd));
		}
	}

	private void send(final int expiresAsked, String authHeader, String authValue) {
		String registrar = "sip:" + mProfile.realm;
		Message register = Message.newRequest("REGISTER", registrar);
		register.addHeader("From", target() + ";tag=" + mTag);
		register.addHeader("To", target().toString());
		register.addHeader("Call-ID", mCallId);
		register.addHeader("CSeq", (++mCSeq) + " REGISTER");
		register.addHeader("Contact", contact().toString());
		register.addHeader("Expires", String.valueOf(expiresAsked));
		if (authHeader != null) {
			register.addHeader(authHeader, authValue);
		}
		mProvider.sendRequest(register, new SipProvider.TransactionListener() {
			public void onResponse(Message response) {
				onRegisterResponse(response, expiresAsked);
			}

			public void onTimeout() {
				fail(408, "Request Timeout");
			}
		});
	}

	private void onRegisterResponse(Message response, int expiresAsked) {
		int code = response.getStatusLine().getCode();
		String reason = response.getStatusLine().getReason();
		if (code < 200) {
			return;
		}
		synchronized (this) {
			if (mHalted) {
				return;
			}
			if ((code == 401 || code == 407) && subattempts < MAX_SUBATTEMPTS) {
				subattempts++;
				mChallengeCode = code;
				mChallenge = response.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
				if (mChallenge != null && mChallenge.trim().toLowerCase().startsWith("digest")) {
					sendAuthorized(expiresAsked);
					return;
				}
			}
		}
		if (code >= 300) {
			fail(code, reason);
			return;
		}
		synchronized (this) {
			if (expiresAsked > 0) {
				String granted = response.getHeader("Expires");
				expires = granted != null ? Integer.parseInt(granted.trim()) : expiresAsked;
				CurrentState = 2;
			} else {
				CurrentState = 0;
			}
		}
		MmxLog.d("SipRegisterAgent: " + (expiresAsked > 0 ? "registered for " + expires + " s" : "unregistered"));
		if (expiresAsked > 0) {
			Receiver.alarm(Receiver.KEEP_ALIVE_INTERVAL, LoopAlarm.class);
			Receiver.reRegister(expires > 60 ? expires - 30 : Math.max(1, expires / 2));
		}
		mListener.onUaRegistrationSuccess(this, target(), contact(), code + " " + reason, code);
	}

	private void fail(int code, String reason) {
		synchronized (this) {
			if (mHalted) {
				return;
			}
			CurrentState = 0;
		}
		mListener.onUaRegistrationFailure(this, target(), contact(), code + " " + reason, code);
	}
}
