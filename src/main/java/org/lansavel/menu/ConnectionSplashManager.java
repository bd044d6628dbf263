/*
 * Lazily created, process-wide Observable that tells registered splash screens to close, built
 * with double-checked locking.
 */
package org.lansavel.menu;

import java.util.Observable;

public class ConnectionSplashManager extends Observable {
	private static ConnectionSplashManager instance;

	private ConnectionSplashManager() {
		// do nothing
	}

	public static ConnectionSplashManager getInstance() {
		if (instance == null) {
			synchronized (ConnectionSplashManager.class) {
				if (instance == null) {
					instance = new ConnectionSplashManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Made public so callers outside the class can mark a change.
	 */
	public synchronized void setChanged() {
		super.setChanged();
	}


	public synchronized void notifySplash() {
		// With no observers nothing is marked changed; observers receive null as data.
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(null);
		}
	}
}
