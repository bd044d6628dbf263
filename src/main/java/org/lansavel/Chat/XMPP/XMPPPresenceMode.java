package org.lansavel.Chat.XMPP;

/**
 * The presence of a buddy or of the account itself, as XMPP's show values give it.
 */
public enum XMPPPresenceMode {
	AVAILABLE, CHAT, AWAY, XA, DND, INVISIBLE, OFFLINE
}
