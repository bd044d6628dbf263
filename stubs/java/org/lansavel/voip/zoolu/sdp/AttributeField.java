/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

/**
 * An "a=" line: a name, and a value after a colon when there is one.
 */
public class AttributeField {

	private final String mName;
	private final String mValue;

	public AttributeField(String name) {
		this(name, null);
	}

	public AttributeField(String name, String value) {
		mName = name;
		mValue = value;
	}

	static AttributeField parse(String text) {
		int colon = text.indexOf(':');
		return colon < 0 ? new AttributeField(text) : new AttributeField(text.substring(0, colon), text.substring(colon + 1));
	}

	public String getAttributeName() {
		return mName;
	}

	public String getAttributeValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return "a=" + mName + (mValue != null ? ":" + mValue : "") + "\r\n";
	}
}
