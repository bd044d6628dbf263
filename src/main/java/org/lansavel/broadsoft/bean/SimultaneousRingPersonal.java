package org.lansavel.broadsoft.bean;

/**
 * Simultaneous ringing of the user's other phones.
 */
public class SimultaneousRingPersonal {

	private boolean mActive;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}
}
