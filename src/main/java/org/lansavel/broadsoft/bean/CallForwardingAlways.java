/*
 * Holds the call-forwarding-always state and turns it into an OCI modify request through
 * ModifyRequest.build. clone, equals and hashCode let callers keep a copy and compare it with the
 * edited one.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Call forwarding always, with the ring reminder (ring splash).
 */
public class CallForwardingAlways extends ModifyRequest implements Cloneable {

	private boolean mActive;
	private String mForwardToPhoneNumber = "";
	private boolean mRingSplashActive;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String forwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String number) {
		mForwardToPhoneNumber = number;
	}

	public boolean isRingSplashActive() {
		return mRingSplashActive;
	}

	public void setRingSplashActive(boolean ringSplashActive) {
		mRingSplashActive = ringSplashActive;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.CALL_FORWARDING_ALWAYS;
	}

	@Override
	public String getCommandType() {
		return "UserCallForwardingAlwaysModifyRequest";
	}

	@Override
	protected String getBody() {
		// Elements come in a fixed order after userId; active, forwarding to "100" with no splash
		// gives isActive true, forwardToPhoneNumber 100, isRingSplashActive false.
		return BsContext.element("isActive", String.valueOf(mActive))
				+ BsContext.element("forwardToPhoneNumber", mForwardToPhoneNumber)
				+ BsContext.element("isRingSplashActive", String.valueOf(mRingSplashActive));
	}

	@Override
	public CallForwardingAlways clone() {
		try {
			// This is a shallow copy; the fields are booleans and an immutable String, so the copy
			// changes independently.
			return (CallForwardingAlways) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallForwardingAlways)) {
			return false;
		}
		CallForwardingAlways other = (CallForwardingAlways) o;
		// same treats two null numbers as equal and a null and a text as different.
		return mActive == other.mActive && mRingSplashActive == other.mRingSplashActive
				&& same(mForwardToPhoneNumber, other.mForwardToPhoneNumber);
	}

	@Override
	public int hashCode() {
		// String.valueOf turns a null number into "null", so null never throws; the flags add 2
		// and 1, so equal objects always get equal hashes.
		return String.valueOf(mForwardToPhoneNumber).hashCode() + (mActive ? 2 : 0) + (mRingSplashActive ? 1 : 0);
	}
}
