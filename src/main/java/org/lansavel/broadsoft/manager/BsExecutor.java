package org.lansavel.broadsoft.manager;

import java.util.concurrent.Callable;

import org.lansavel.broadsoft.transaction.Session;

/**
 * One piece of BroadSoft work on a session; run directly by execute() or through an executor
 * service.
 */
abstract class BsExecutor implements Callable<BsExecutor> {

	protected Session mSession;
	private volatile boolean mExecuting;

	/**
	 * Marks the work as executing; subclasses do the work and return the session, if they hand
	 * one out.
	 */
	public Session execute() {
		setExecuting(true);
		return null;
	}

	@Override
	public BsExecutor call() {
		execute();
		return this;
	}

	void setExecuting(boolean executing) {
		mExecuting = executing;
	}

	boolean isExecuting() {
		return mExecuting;
	}

	/**
	 * Disconnects the session, if any, and ends the work.
	 */
	void safeDisconnect() {
		try {
			if (mSession != null && mSession.isConnected()) {
				mSession.disconnect();
			}
		} finally {
			setExecuting(false);
		}
	}
}
