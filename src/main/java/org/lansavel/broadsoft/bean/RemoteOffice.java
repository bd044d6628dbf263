/*
 * Holds the remote office state in both directions: as a ModifyRequest it becomes the OCI modify
 * request, and as a Parsable the parser fills it from the get reply, element by element, through
 * text. clone, equals and hashCode let callers compare an edited copy with the stored one.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.BsContext;

/**
 * Remote office: calls ring at another phone number. It is also the parsed reply to the get
 * request.
 */
public class RemoteOffice extends ModifyRequest implements Parsable, Cloneable {

	private boolean mActive;
	private String mRemoteOfficePhoneNumber = "";

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String remoteOfficePhoneNumber() {
		return mRemoteOfficePhoneNumber;
	}

	public void setRemoteOfficePhoneNumber(String number) {
		mRemoteOfficePhoneNumber = number;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.REMOTE_OFFICE;
	}

	@Override
	public String getCommandType() {
		return "UserRemoteOfficeModifyRequest";
	}

	@Override
	protected String getBody() {
		return BsContext.element("isActive", String.valueOf(mActive))
				+ BsContext.element("remoteOfficePhoneNumber", mRemoteOfficePhoneNumber);
	}

	@Override
	public boolean startTag(String name) {
		// No start tag is handled here, so every call returns false.
		return false;
	}

	@Override
	public boolean endTag(String name) {
		// No end tag is handled here, so every call returns false.
		return false;
	}

	/**
	 * Takes the text of isActive and remoteOfficePhoneNumber and returns true for them; any other
	 * element returns false and changes nothing.
	 */
	@Override
	public boolean text(String name, String text) {
		if ("isActive".equals(name)) {
			// " TRUE " counts as active; any other text, "1" included, counts as inactive.
			mActive = "true".equalsIgnoreCase(text.trim());
		} else if ("remoteOfficePhoneNumber".equals(name)) {
			mRemoteOfficePhoneNumber = text.trim();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public RemoteOffice clone() {
		try {
			return (RemoteOffice) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RemoteOffice)) {
			return false;
		}
		RemoteOffice other = (RemoteOffice) o;
		return mActive == other.mActive && same(mRemoteOfficePhoneNumber, other.mRemoteOfficePhoneNumber);
	}

	@Override
	public int hashCode() {
		// A null number hashes as the text "null"; active adds 1.
		return String.valueOf(mRemoteOfficePhoneNumber).hashCode() + (mActive ? 1 : 0);
	}
}
