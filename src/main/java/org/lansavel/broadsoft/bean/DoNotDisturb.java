/*
 * Holds the do-not-disturb state and turns it into an OCI modify request through
 * ModifyRequest.build, with clone, equals and hashCode for keeping a copy and comparing it.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Do not disturb, with the ring reminder (ring splash).
 */
public class DoNotDisturb extends ModifyRequest implements Cloneable {

	private boolean mActive;
	private boolean mRingSplash;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean ringSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.DO_NOT_DISTURB;
	}

	@Override
	public String getCommandType() {
		return "UserDoNotDisturbModifyRequest";
	}

	@Override
	protected String getBody() {
		// Gives isActive, then ringSplash, each as "true" or "false".
		return BsContext.element("isActive", String.valueOf(mActive))
				+ BsContext.element("ringSplash", String.valueOf(mRingSplash));
	}

	@Override
	public DoNotDisturb clone() {
		try {
			// Both fields are primitive, so the copy shares nothing with the original.
			return (DoNotDisturb) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DoNotDisturb)) {
			return false;
		}
		DoNotDisturb other = (DoNotDisturb) o;
		return mActive == other.mActive && mRingSplash == other.mRingSplash;
	}

	@Override
	public int hashCode() {
		// The four combinations of the two flags map to 0 through 3, each a different hash.
		return (mActive ? 2 : 0) + (mRingSplash ? 1 : 0);
	}
}
