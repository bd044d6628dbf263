/*
 * Builds the OCI request that renames one personal phone list entry and sets its number; the
 * values are fixed when it is made.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Renames a contact of the personal phone list and changes its number.
 */
public class PersonalPhoneListEdit extends ModifyRequest {

	private final String mEntryName;
	private final String mNewEntryName;
	private final String mPhoneNumber;

	public PersonalPhoneListEdit(String entryName, String newEntryName, String phoneNumber) {
		mEntryName = entryName;
		mNewEntryName = newEntryName;
		mPhoneNumber = phoneNumber;
	}

	public String getEntryName() {
		return mEntryName;
	}

	public String getNewEntryName() {
		return mNewEntryName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_EDIT_LIST;
	}

	@Override
	public String getCommandType() {
		return "UserPersonalPhoneListModifyRequest";
	}

	@Override
	protected String getBody() {
		// entryName picks the entry to change and newEntryName is its name afterwards; giving the
		// same name twice changes only the number.
		return BsContext.element("entryName", mEntryName) + BsContext.element("newEntryName", mNewEntryName)
				+ BsContext.element("phoneNumber", mPhoneNumber);
	}
}
