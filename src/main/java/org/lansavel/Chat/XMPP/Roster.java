package org.lansavel.Chat.XMPP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The buddies of one account, by bare JID, in the order they came.
 */
public class Roster {

	private final String ownJid;
	private final LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();

	public Roster(String ownJid) {
		this.ownJid = ownJid;
	}

	/** Adds the contact or puts it in place of the one with its JID. */
	public synchronized void update(Contact contact, boolean isNew) {
		contacts.put(contact.bareJid.toLowerCase(), contact);
	}

	public synchronized List<Contact> getContacts() {
		return new ArrayList<Contact>(contacts.values());
	}
}
