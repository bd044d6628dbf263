package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Do not disturb.
 */
public class UserDoNotDisturbParser extends CommandParser {

	public boolean isActive() {
		return isTrue("isActive");
	}

	public boolean ringSplash() {
		return isTrue("ringSplash");
	}
}
