package org.lansavel.menu;

/**
 * The outcome of one HTTP request of HTTPEngine: the status code (or "-1"), the body or an error
 * message, and what went wrong, for the log.
 */
public class ResponseBean {

	private String mCode;
	private String mMessage;
	private String mDebugInfo;

	public ResponseBean(String code, String message) {
		mCode = code;
		mMessage = message;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setDebugInfo(String debugInfo) {
		mDebugInfo = debugInfo;
	}

	@Override
	public String toString() {
		return "code=" + mCode + "; message=" + mMessage + "; debug=" + mDebugInfo;
	}
}
