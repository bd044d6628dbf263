/*
 * Holds one directory entry with its names, numbers, contact details, a date and a presence flag,
 * as a plain bean that can be serialized.
 */
package org.lansavel.broadsoft;

import java.io.Serializable;

/**
 * An entry of the group (enterprise) or the personal directory. presence is 1 for a monitored
 * person.
 */
public class Person implements Serializable {

	/**
	 * The fixed value keeps the serialized form readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * The text fields start as "", so their getters give "" and not null unless a setter was
	 * passed null.
	 */
	private String firstName = "";
	private String lastName = "";
	private String name = "";
	private String number = "";
	private String extension = "";
	private String mobile = "";
	private String emailAddress = "";
	private String department = "";
	private String userId = "";
	private String title = "";
	/**
	 * Like id and presence, this is 0 until it is set.
	 */
	private long date;
	private int presence;

	public Person() {
	}

	/**
	 * Only name and number are set; the other text fields stay "" and id, date and presence stay
	 * 0.
	 */
	public Person(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getPresence() {
		return presence;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	@Override
	public String toString() {
		// Only id, name, number and userId are printed.
		return "Person [id=" + id + ", name=" + name + ", number=" + number + ", userId=" + userId + "]";
	}
}
