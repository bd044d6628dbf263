/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * An IP address, and the address that this host shows to the network.
 */
public class IpAddress {

	/**
	 * The system property that names the local address to use instead of looking one up.
	 */
	public static final String LOCAL_ADDRESS_PROPERTY = "sip.local_address";

	/** The local address; "127.0.0.1" when the host has no other. */
	public static String localIpAddress = "127.0.0.1";

	private final InetAddress mAddress;

	IpAddress(InetAddress address) {
		mAddress = address;
	}

	public static IpAddress getByName(String host) throws UnknownHostException {
		return new IpAddress(InetAddress.getByName(host));
	}

	/**
	 * Sets localIpAddress: the LOCAL_ADDRESS_PROPERTY setting when given, else the first IPv4
	 * address that is not loopback, else "127.0.0.1".
	 */
	public static synchronized void setLocalIpAddress() {
		String configured = System.getProperty(LOCAL_ADDRESS_PROPERTY);
		if (configured != null && configured.length() > 0) {
			localIpAddress = configured;
			return;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						localIpAddress = address.getHostAddress();
						return;
					}
				}
			}
		} catch (Exception e) {
			// no interfaces to read
		}
		localIpAddress = "127.0.0.1";
	}

	@Override
	public String toString() {
		return mAddress.getHostAddress();
	}
}
