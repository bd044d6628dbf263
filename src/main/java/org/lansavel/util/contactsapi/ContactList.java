package org.lansavel.util.contactsapi;

import java.util.ArrayList;

/**
 * The contacts read in one pass over the provider.
 */
public class ContactList {

	private ArrayList<AndroidContact> contacts = new ArrayList<AndroidContact>();

	public void addContact(AndroidContact contact) {
		contacts.add(contact);
	}
}
