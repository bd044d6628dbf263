/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

/**
 * A "t=" line; a session without bounds: t=0 0.
 */
public class TimeField {

	private final String mTime;

	public TimeField() {
		this("0 0");
	}

	TimeField(String time) {
		mTime = time;
	}

	@Override
	public String toString() {
		return "t=" + mTime + "\r\n";
	}
}
