package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Simultaneous ringing of the user's other phones.
 */
public class UserSimultaneousRingPersonalParser extends CommandParser {

	public boolean isActive() {
		return isTrue("isActive");
	}
}
