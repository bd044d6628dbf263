package org.lansavel.Chat.XMPP;

/**
 * The state of the service's connection to the XMPP server.
 */
public enum XMPPConnectionMode {
	OFFLINE, CONNECTING, ONLINE
}
