package org.lansavel.util.contactsapi;

/**
 * An e-mail address of a contact and its type.
 */
public class Email {

	private String address;
	private String type;

	public Email(String address, String type) {
		this.address = address;
		this.type = type;
	}
}
