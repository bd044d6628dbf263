package org.lansavel.broadsoft;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the OCI client.
 */
public class BSUtils {

	/**
	 * The trimmed text; "" for null.
	 */
	public static String initAndTrim(String text) {
		return text == null ? "" : text.trim();
	}

	/**
	 * The signed password that a login sends: MD5(nonce + ":" + SHA1(password)), both in lower
	 * case hex, as OCI-P's MD5 password algorithm defines it.
	 */
	public static String calcNonce(String password, String nonce) {
		return hex("MD5", nonce + ":" + hex("SHA-1", password));
	}

	/**
	 * text with the XML special characters escaped; "" for null.
	 */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String hex(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
