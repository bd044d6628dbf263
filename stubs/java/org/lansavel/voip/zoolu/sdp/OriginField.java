/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

/**
 * An "o=" line: o=user session-id version IN IP4 address.
 */
public class OriginField {

	private final String mUserName;
	private final String mSessionId;
	private final String mSessionVersion;
	private final String mAddress;

	public OriginField(String userName, String sessionId, String sessionVersion, String address) {
		mUserName = userName;
		mSessionId = sessionId;
		mSessionVersion = sessionVersion;
		mAddress = address;
	}

	static OriginField parse(String text) {
		String[] p = text.trim().split("\\s+");
		return new OriginField(p[0], p.length > 1 ? p[1] : "0", p.length > 2 ? p[2] : "0", p.length > 5 ? p[5] : "");
	}

	public String getUserName() {
		return mUserName;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getSessionVersion() {
		return mSessionVersion;
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public String toString() {
		return "o=" + mUserName + " " + mSessionId + " " + mSessionVersion + " IN IP4 " + mAddress + "\r\n";
	}
}
