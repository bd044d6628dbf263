package org.lansavel.Chat.XMPP;

/**
 * A buddy of the roster: its bare JID, its name, whether presence is subscribed each way, and its
 * presence now.
 */
public class Contact {

	public String bareJid;
	public String name;
	/** We see its presence. */
	public boolean to;
	/** It sees ours. */
	public boolean from;
	public XMPPPresenceMode presence = XMPPPresenceMode.OFFLINE;

	public Contact(String bareJid) {
		this.bareJid = bareJid;
	}
}
