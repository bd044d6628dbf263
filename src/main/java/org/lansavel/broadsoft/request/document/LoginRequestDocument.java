/*
 * Builds a login document from the session id, the user id and the signed password. build uses
 * getType both as the type and as the echo, so subclasses change the request, and the tag its
 * reply comes back under, by overriding getType alone.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.BsContext;

/**
 * The login of servers before release 16.
 */
public class LoginRequestDocument {

	protected final String mSessionId;
	protected final String mUserId;
	protected final String mSignedPassword;

	public LoginRequestDocument(String sessionId, String userId, String signedPassword) {
		mSessionId = sessionId;
		mUserId = userId;
		mSignedPassword = signedPassword;
	}

	/**
	 * Subclasses override this to select another login request; everything else in build stays the
	 * same.
	 */
	protected String getType() {
		return "LoginRequest";
	}

	public String build() {
		return BsContext.document(mSessionId, getType(), getType(), BsContext.element("userId", mUserId)
				+ BsContext.element("signedPassword", mSignedPassword));
	}
}
