/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.net;

/**
 * A host and port, from "host:port" (5060 when no port is given).
 */
public class SocketAddress {

	private final String mHost;
	private final int mPort;

	public SocketAddress(String address) {
		int colon = address.lastIndexOf(':');
		mHost = colon < 0 ? address : address.substring(0, colon);
		mPort = colon < 0 ? 5060 : Integer.parseInt(address.substring(colon + 1));
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	@Override
	public String toString() {
		return mHost + ":" + mPort;
	}
}
