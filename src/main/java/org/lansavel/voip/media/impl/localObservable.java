/*
 * Lets same-package code call Observable's protected setChanged, which must happen before
 * notifyObservers reports anything.
 */
package org.lansavel.voip.media.impl;

import java.util.Observable;

public class localObservable extends Observable {
	
	protected void setChangedVal() {
		super.setChanged();
	}
}
