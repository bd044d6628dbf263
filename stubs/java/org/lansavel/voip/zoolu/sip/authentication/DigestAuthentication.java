/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.authentication;

import java.security.MessageDigest;

/**
 * HTTP digest authentication of a SIP request (RFC 2617, MD5, qop "auth" or none), answering a
 * WWW-Authenticate or Proxy-Authenticate challenge.
 */
public class DigestAuthentication {

	private static final String NONCE_COUNT = "00000001";

	/**
	 * The Authorization value for method on uri, or null when the challenge is not digest.
	 */
	public static String authorize(String challenge, String method, String uri, String username, String password) {
		if (challenge == null || !challenge.trim().toLowerCase().startsWith("digest")) {
			return null;
		}
		String realm = param(challenge, "realm");
		String nonce = param(challenge, "nonce");
		String opaque = param(challenge, "opaque");
		String qop = param(challenge, "qop");
		String ha1 = md5(username + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"" + username + "\", realm=\"" + realm
				+ "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5");
		String response;
		if (qop != null && qop.contains("auth")) {
			String cnonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
			response = md5(ha1 + ":" + nonce + ":" + NONCE_COUNT + ":" + cnonce + ":auth:" + ha2);
			sb.append(", qop=auth, nc=" + NONCE_COUNT + ", cnonce=\"" + cnonce + "\"");
		} else {
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		sb.append(", response=\"" + response + "\"");
		if (opaque != null) {
			sb.append(", opaque=\"" + opaque + "\"");
		}
		return sb.toString();
	}

	/** A parameter of a digest header, quoted or not; null when absent. */
	public static String param(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\s,]" + name + "\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))")
				.matcher(" " + header.substring(header.indexOf(' ') + 1));
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
