package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Call forwarding always.
 */
public class UserCallForwardingAlwaysParser extends CommandParser {

	public boolean isActive() {
		return isTrue("isActive");
	}

	public String forwardToPhoneNumber() {
		return value("forwardToPhoneNumber");
	}

	public boolean isRingSplashActive() {
		return isTrue("isRingSplashActive");
	}
}
