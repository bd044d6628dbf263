package org.lansavel.Chat.XMPP;

/**
 * Helpers for XMPP addresses.
 */
public class ChatUtils {

	/**
	 * Whether two addresses name the same bare JID, without resource and case: "Bob@Host/phone"
	 * and "bob@host" do. Two nulls are equal; a null and an address are not.
	 */
	public static boolean equalsCaseInsensitiveBareAddress(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return bare(a).equalsIgnoreCase(bare(b));
	}

	private static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}
}
