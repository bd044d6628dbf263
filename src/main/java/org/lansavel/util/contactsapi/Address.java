/*
 * Keeps the parts of one postal address as seven strings, all set at once by the constructor and
 * changed by no method here.
 */
package org.lansavel.util.contactsapi;

/**
 * A postal address of a contact and its type.
 */
public class Address {

	private String poBox;
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	private String type;

	/**
	 * Stores each argument unchecked, so null parts stay null.
	 */
	public Address(String poBox, String street, String city, String state, String postalCode, String country,
			String type) {
		this.poBox = poBox;
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
	}
}
