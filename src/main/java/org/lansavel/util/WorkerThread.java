package org.lansavel.util;

import android.os.Process;

/**
 * A thread that calls work() over and over until it is interrupted. An InterruptedException
 * out of work() ends the loop; a RuntimeException ends the thread.
 */
public abstract class WorkerThread extends Thread {

	private volatile int mThreadPriority = 0;
	private volatile boolean mPrioritySet = false;

	protected abstract void work() throws InterruptedException;

	/**
	 * Sets the Linux priority of the thread; it takes effect on the thread itself when it starts.
	 */
	public void setThreadPriority(int priority) {
		mThreadPriority = priority;
		mPrioritySet = true;
	}

	@Override
	public void run() {
		if (mPrioritySet) {
			try {
				Process.setThreadPriority(mThreadPriority);
			} catch (Exception e) {
				MmxLog.w("WorkerThread: run: cannot set priority " + mThreadPriority + ": " + e);
			}
		}
		try {
			while (!isInterrupted()) {
				work();
			}
		} catch (InterruptedException e) {
			MmxLog.d("WorkerThread: run: " + getName() + " interrupted");
		}
	}
}
