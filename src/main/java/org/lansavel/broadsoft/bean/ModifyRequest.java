package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * A change of the user's data on the server: an OCI modify request of the user's own, echoed by
 * its reply.
 */
public abstract class ModifyRequest {

	public enum ModifyRequestType {
		REMOTE_OFFICE,
		DO_NOT_DISTURB,
		CALL_FORWARDING_ALWAYS,
		SIMULTANEOUS_RING_PERSONAL,
		PERSONAL_PHONE_LIST_ADD_LIST,
		PERSONAL_PHONE_LIST_DELETE_LIST,
		PERSONAL_PHONE_LIST_EDIT_LIST,
		MONITORING_USERS
	}

	public abstract ModifyRequestType getRequestType();

	/**
	 * The OCI type of the request, which its reply echoes.
	 */
	public abstract String getCommandType();

	/**
	 * The elements of the request after the user id.
	 */
	protected abstract String getBody();

	public String build(String sessionId, String userId) {
		return BsContext.document(sessionId, getCommandType(), getCommandType(),
				BsContext.element("userId", userId) + getBody());
	}

	protected static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
