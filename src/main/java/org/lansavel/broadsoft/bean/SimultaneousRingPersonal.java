/*
 * Holds whether simultaneous ring is on and turns it into an OCI modify request that carries only
 * that flag, with clone, equals and hashCode for keeping a copy and comparing it.
 */
package org.lansavel.broadsoft.bean;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Simultaneous ringing of the user's other phones.
 */
public class SimultaneousRingPersonal extends ModifyRequest implements Cloneable {

	private boolean mActive;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.SIMULTANEOUS_RING_PERSONAL;
	}

	@Override
	public String getCommandType() {
		return "UserSimultaneousRingPersonalModifyRequest";
	}

	@Override
	protected String getBody() {
		// Only isActive follows userId in the request.
		return BsContext.element("isActive", String.valueOf(mActive));
	}

	@Override
	public SimultaneousRingPersonal clone() {
		try {
			return (SimultaneousRingPersonal) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SimultaneousRingPersonal && mActive == ((SimultaneousRingPersonal) o).mActive;
	}

	@Override
	public int hashCode() {
		// The hash is 1 when active and 0 when not, matching equals.
		return mActive ? 1 : 0;
	}
}
