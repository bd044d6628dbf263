/*
 * Builds the OCI request that adds one named number to the personal phone list; the values are
 * fixed when it is made.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Adds a contact to the personal phone list.
 */
public class PersonalPhoneListAdd extends ModifyRequest {

	private final String mEntryName;
	private final String mPhoneNumber;

	public PersonalPhoneListAdd(String entryName, String phoneNumber) {
		mEntryName = entryName;
		mPhoneNumber = phoneNumber;
	}

	public String getEntryName() {
		return mEntryName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_ADD_LIST;
	}

	@Override
	public String getCommandType() {
		return "UserPersonalPhoneListAddListRequest";
	}

	@Override
	protected String getBody() {
		// Name and phoneNumber go inside one entry element, which follows userId in the request.
		return "<entry>" + BsContext.element("name", mEntryName) + BsContext.element("phoneNumber", mPhoneNumber)
				+ "</entry>";
	}
}
