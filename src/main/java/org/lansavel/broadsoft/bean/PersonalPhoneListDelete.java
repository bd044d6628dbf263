package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Deletes a contact, by name, from the personal phone list.
 */
public class PersonalPhoneListDelete extends ModifyRequest {

	private final String mEntryName;
	private final long mId;

	/**
	 * id is the contact's row in the local personal directory.
	 */
	public PersonalPhoneListDelete(String entryName, long id) {
		mEntryName = entryName;
		mId = id;
	}

	public String getEntryName() {
		return mEntryName;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_DELETE_LIST;
	}

	@Override
	public String getCommandType() {
		return "UserPersonalPhoneListDeleteListRequest";
	}

	@Override
	protected String getBody() {
		return BsContext.element("entryName", mEntryName);
	}

	@Override
	public String toString() {
		return "PersonalPhoneListDelete [" + mEntryName + ", " + mId + "]";
	}
}
