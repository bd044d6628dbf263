package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Call forwarding when not answered.
 */
public class UserCallForwardingNoAnswerParser extends CommandParser {
}
