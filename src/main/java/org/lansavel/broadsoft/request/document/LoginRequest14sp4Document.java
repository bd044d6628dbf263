/*
 * Sends the same body as LoginRequestDocument; only the type and the echo become
 * "LoginRequest14sp4".
 */
package org.lansavel.broadsoft.request.document;

/**
 * The login of servers from release 16 on.
 */
public class LoginRequest14sp4Document extends LoginRequestDocument {

	public LoginRequest14sp4Document(String sessionId, String userId, String signedPassword) {
		super(sessionId, userId, signedPassword);
	}

	@Override
	protected String getType() {
		// The base class's build uses this both as the command type and as the echo, so the reply
		// is tagged with it too.
		return "LoginRequest14sp4";
	}
}
