package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Asks for the nonce that the login signs the password with.
 */
public class AuthenticationRequestDocument {

	private final String mSessionId;
	private final String mUserId;

	public AuthenticationRequestDocument(String sessionId, String userId) {
		mSessionId = sessionId;
		mUserId = userId;
	}

	public String build() {
		return BsContext.document(mSessionId, "AuthenticationRequest", "AuthenticationRequest",
				BsContext.element("userId", mUserId));
	}
}
