/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.provider;

/**
 * The settings of the SIP stack.
 */
public class SipStack {

	/** Log level of the user agent's lines. */
	public static final int LOG_LEVEL_UA = 1;

	public static int debug_level = 1;
	public static int default_port = 5060;
	public static String[] default_transport_protocols = { "udp" };
	/** The longest interval between retransmissions, in ms. */
	public static long max_retransmission_timeout = 4000;
	/** How long a request waits for its final response, in ms. */
	public static long transaction_timeout = 32000;
	/** The first retransmission interval (T1), in ms. */
	public static long retransmission_timeout = 500;
	/** User-Agent of requests. */
	public static String ua_info = "mjsip stack 1.6";
	/** Server of responses. */
	public static String server_info = "mjsip stack 1.6";

	/**
	 * Sets up the stack; file, a settings file of the original stack, is not read.
	 */
	public static void init(String file) {
	}
}
