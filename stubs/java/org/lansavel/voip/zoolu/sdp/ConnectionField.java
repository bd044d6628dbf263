/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

/**
 * A "c=" line: c=IN IP4 address.
 */
public class ConnectionField {

	private final String mAddressType;
	private final String mAddress;

	public ConnectionField(String addressType, String address) {
		mAddressType = addressType;
		mAddress = address;
	}

	static ConnectionField parse(String text) {
		String[] parts = text.trim().split("\\s+");
		return new ConnectionField(parts.length > 1 ? parts[1] : "IP4", parts.length > 2 ? parts[2] : "");
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public String toString() {
		return "c=IN " + mAddressType + " " + mAddress + "\r\n";
	}
}
