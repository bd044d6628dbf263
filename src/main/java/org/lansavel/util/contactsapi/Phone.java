package org.lansavel.util.contactsapi;

/**
 * One phone number of a contact, with its type as the provider stores it.
 */
public class Phone {

	private String number;
	private String type;
	private AndroidContact contact;

	public Phone(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public void setContact(AndroidContact contact) {
		this.contact = contact;
	}
}
