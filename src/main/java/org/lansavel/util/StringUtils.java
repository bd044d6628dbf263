package org.lansavel.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Checks on strings received from the provisioning server.
 */
public class StringUtils {

	/**
	 * True when text is a well-formed XML document, as a configuration is; false for the
	 * server's plain error bodies.
	 */
	public static boolean validateXML(String text) {
		if (text == null || !text.trim().startsWith("<")) {
			return false;
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text.trim())));
			return true;
		} catch (Exception e) {
			MmxLog.d("StringUtils: validateXML: " + e.getMessage());
			return false;
		}
	}
}
