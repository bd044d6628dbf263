/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.header;

/**
 * The Call-ID of a message.
 */
public class CallIdHeader {

	private final String mCallId;

	public CallIdHeader(String callId) {
		mCallId = callId;
	}

	public String getCallId() {
		return mCallId;
	}
}
