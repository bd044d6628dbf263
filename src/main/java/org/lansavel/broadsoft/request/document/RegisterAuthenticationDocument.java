package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;

/**
 * Registers a session. Without a password the server answers "responseAuthentication" with a
 * nonce; with the signed password it registers the user and answers "acknowledgement" with the
 * user's uid.
 */
public class RegisterAuthenticationDocument {

	private final String mSignedPassword;
	private final RegisterAuthentication.UserType mUserType;
	private final String mUserId;

	public RegisterAuthenticationDocument(String signedPassword, RegisterAuthentication.UserType userType,
			String userId) {
		mSignedPassword = signedPassword;
		mUserType = userType;
		mUserId = userId;
	}

	public String build() {
		return BsContext.document("", "RegisterAuthentication", null, BsContext.element("userId", mUserId)
				+ BsContext.element("userType", mUserType.getName())
				+ BsContext.element("signedPassword", mSignedPassword));
	}
}
