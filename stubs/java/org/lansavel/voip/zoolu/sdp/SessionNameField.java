/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

/**
 * An "s=" line.
 */
public class SessionNameField {

	private final String mName;

	public SessionNameField(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return "s=" + mName + "\r\n";
	}
}
