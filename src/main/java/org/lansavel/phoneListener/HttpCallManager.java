package org.lansavel.phoneListener;

import java.util.Observable;

/**
 * Tells its observers how the callback call in progress goes: 0 going on, -1 timed out, -2
 * failed, -3 connected or ended.
 */
public class HttpCallManager extends Observable {

	private static HttpCallManager instance;

	private Thread mHttpThread;

	public static synchronized HttpCallManager getInstance() {
		if (instance == null) {
			instance = new HttpCallManager();
		}
		return instance;
	}

	/** The thread that runs the callback call in progress. */
	public synchronized void setHttpThread(Thread httpThread) {
		mHttpThread = httpThread;
	}

	/** Marks the change itself, so callers outside need not. */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}
