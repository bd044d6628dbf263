package org.lansavel.util.contactsapi;

/**
 * The company of a contact and the contact's title there.
 */
public class Organization {

	private String organization;
	private String title;

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
