package org.lansavel.voip.sipua.tel;

/**
 * What is known of the other party of a call.
 */
public class CallerId {

	public String name;
	public String phoneNumber;
	public String numberLabel;
	/** The contact's id in the address book; 0 when not known. */
	public long person_id;
	/** A picture to show for the caller; 0 for none. */
	public int photoResource;

	@Override
	public String toString() {
		return "CallerId [" + name + ", " + phoneNumber + "]";
	}
}
