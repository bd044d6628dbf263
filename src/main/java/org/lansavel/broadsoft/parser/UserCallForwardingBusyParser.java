package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Call forwarding when busy.
 */
public class UserCallForwardingBusyParser extends CommandParser {
}
