/*
 * Builds the document for one call control action on a registered call client session. The factory
 * methods fix the action and its argument element: Dial takes a number, and Release takes a call
 * id. The user id is set separately before build is called.
 */
package org.lansavel.broadsoft.request.command;

import org.lansavel.broadsoft.request.BsContext;

/**
 * A call control action of a registered call client: dial a number or release a call.
 */
public class CallAction {

	/**
	 * The type is sent as both the xsi:type and the echo, so the reply is tagged "CallAction",
	 * which is the tag CallActionTransaction registers for.
	 */
	public static final String TYPE = "CallAction";

	private final String mAction;
	private final String mArgumentName;
	private final String mArgument;
	private String mUserId;

	private CallAction(String action, String argumentName, String argument) {
		mAction = action;
		mArgumentName = argumentName;
		mArgument = argument;
	}

	public static CallAction newDial(String number) {
		return new CallAction("Dial", "number", number);
	}

	public static CallAction newRelease(String callId) {
		return new CallAction("Release", "callId", callId);
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * The body is the userId element, then the action, then the argument element, such as number
	 * for Dial or callId for Release. The user id is whatever setUserId last set.
	 */
	public String build(String sessionId) {
		return BsContext.document(sessionId, TYPE, TYPE, BsContext.element("userId", mUserId)
				+ BsContext.element("action", mAction) + BsContext.element(mArgumentName, mArgument));
	}

	@Override
	public String toString() {
		return "CallAction [" + mAction + " " + mArgument + "]";
	}
}
