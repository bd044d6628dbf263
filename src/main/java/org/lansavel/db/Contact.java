package org.lansavel.db;

import java.io.Serializable;

/**
 * A named number of a list, such as a remote office number, with an active flag.
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	private boolean active;

	public Contact(String name, String number, boolean active) {
		this.name = name;
		this.number = number;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Two contacts are equal when name and number are; the active flag does not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact)) {
			return false;
		}
		Contact other = (Contact) o;
		return String.valueOf(name).equals(String.valueOf(other.name))
				&& String.valueOf(number).equals(String.valueOf(other.number));
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode() * 31 + String.valueOf(number).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
