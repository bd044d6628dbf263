/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.address;

/**
 * A name address: an optional display name and a SIP URI, as in From, To, Contact and Refer-To.
 * toString() gives "Display" <sip:user@host> or <sip:user@host>.
 */
public class NameAddress {

	private final String mDisplayName;
	private final String mUri;

	public NameAddress(String displayName, String uri) {
		mDisplayName = displayName;
		mUri = uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:") ? uri : "sip:" + uri;
	}

	/**
	 * Parses a header value such as "Bob" <sip:bob@host>;tag=x, sip:bob@host or bob@host; header
	 * parameters after the URI are left out.
	 */
	public static NameAddress parse(String text) {
		text = text.trim();
		int lt = text.indexOf('<');
		if (lt >= 0) {
			String display = text.substring(0, lt).trim();
			if (display.startsWith("\"") && display.endsWith("\"") && display.length() >= 2) {
				display = display.substring(1, display.length() - 1);
			}
			int gt = text.indexOf('>', lt);
			return new NameAddress(display.length() > 0 ? display : null, text.substring(lt + 1, gt < 0 ? text.length() : gt));
		}
		int semi = text.indexOf(';');
		return new NameAddress(null, semi < 0 ? text : text.substring(0, semi));
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * The URI, such as sip:bob@host:5060;transport=udp.
	 */
	public String getUri() {
		return mUri;
	}

	@Override
	public String toString() {
		return (mDisplayName != null ? "\"" + mDisplayName + "\" " : "") + "<" + mUri + ">";
	}
}
