package org.lansavel.util.contactsapi;

/**
 * An instant-messaging handle of a contact and its type.
 */
public class IM {

	private String name;
	private String type;

	public IM(String name, String type) {
		this.name = name;
		this.type = type;
	}
}
