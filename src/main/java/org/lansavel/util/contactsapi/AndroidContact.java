/*
 * Gathers one contact's id, name and detail lists through setters, each storing the reference it
 * is given, so lists are shared with the caller rather than copied; unset fields stay null.
 */
package org.lansavel.util.contactsapi;

import java.util.ArrayList;

/**
 * A contact of the phone with the details read for it.
 */
public class AndroidContact {

	private String id;
	private String displayName;
	/**
	 * A Phone can point back to its contact through setContact, but no setter here makes that
	 * link.
	 */
	private ArrayList<Phone> phones;
	private ArrayList<Email> email;
	private ArrayList<String> notes;
	private ArrayList<Address> addresses;
	private ArrayList<IM> imAddresses;
	private Organization organization;

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhones(ArrayList<Phone> phones) {
		this.phones = phones;
	}

	public void setEmail(ArrayList<Email> email) {
		this.email = email;
	}

	public void setNotes(ArrayList<String> notes) {
		this.notes = notes;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	public void setImAddresses(ArrayList<IM> imAddresses) {
		this.imAddresses = imAddresses;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
}
