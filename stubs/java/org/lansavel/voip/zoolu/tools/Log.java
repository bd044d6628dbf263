/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.tools;

/**
 * The stack's log, on the Android log; a line shows when its level is within SipStack.debug_level.
 */
public class Log {

	private static final String TAG = "MmxSip";
	private final int mLevel;

	public Log(int level) {
		mLevel = level;
	}

	public void println(String message, int level) {
		if (level <= mLevel) {
			android.util.Log.d(TAG, message);
		}
	}

	public void printException(Exception e, int level) {
		if (level <= mLevel) {
			android.util.Log.w(TAG, String.valueOf(e), e);
		}
	}
}
