/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.header;

/**
 * The first line of a response: code and reason.
 */
public class StatusLine {

	private final int mCode;
	private final String mReason;

	public StatusLine(int code, String reason) {
		mCode = code;
		mReason = reason;
	}

	public int getCode() {
		return mCode;
	}

	public String getReason() {
		return mReason;
	}
}
