package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Third-party voice mail.
 */
public class UserThirdPartyVoiceMailSupportParser extends CommandParser {
}
