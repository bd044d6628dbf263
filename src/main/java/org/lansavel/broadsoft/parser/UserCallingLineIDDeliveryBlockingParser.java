package org.lansavel.broadsoft.parser;

/**
 * The reply to the get request of: Blocking of the calling line id.
 */
public class UserCallingLineIDDeliveryBlockingParser extends CommandParser {
}
