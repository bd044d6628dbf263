package org.lansavel.voip.sipua.tel;

/**
 * The connection of a call: the other party's address, the direction, what is known of the
 * caller, and why the call ended.
 */
public class SipCallConStatus {

	public enum DisconnectCause {
		NOT_DISCONNECTED, NORMAL, LOCAL, BUSY, CONGESTION, INCOMING_MISSED, INCOMING_REJECTED, ERROR_UNSPECIFIED
	}

	private String mAddress;
	private String mDisplayName;
	private boolean mIncoming;
	private Object mUserData;
	private SipCallInfo mCall;
	private final DisconnectCause mDisconnectCause = DisconnectCause.NOT_DISCONNECTED;

	/**
	 * address is the other party's address, such as "Bob" <sip:1001@host> or 1001; displayName
	 * may be null.
	 */
	public void setAddress(String address, String displayName) {
		mAddress = address;
		mDisplayName = displayName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public void setIncoming(boolean incoming) {
		mIncoming = incoming;
	}

	/**
	 * A CallerId, or a lookup token with one.
	 */
	public Object getUserData() {
		return mUserData;
	}

	public void setUserData(Object userData) {
		mUserData = userData;
	}

	public SipCallInfo getCall() {
		return mCall;
	}

	public void setCall(SipCallInfo call) {
		mCall = call;
	}

	public DisconnectCause getDisconnectCause() {
		return mDisconnectCause;
	}
}
