package org.lansavel.util;

import java.util.LinkedList;

/**
 * A bounded FIFO of copies: setValue queues a clone of the value (the caller may reuse its own),
 * getNext takes the oldest out, or null when empty. When count values wait, the oldest is dropped.
 */
public class PreallocatedDataEx<T extends CloneableObject> {

	private final LinkedList<T> mQueue = new LinkedList<T>();
	private final int mCount;

	/**
	 * template gives the kind of value kept; count bounds the queue.
	 */
	public PreallocatedDataEx(T template, int count) {
		mCount = count;
	}

	@SuppressWarnings("unchecked")
	public synchronized void setValue(T value) {
		if (mQueue.size() >= mCount) {
			mQueue.removeFirst();
		}
		mQueue.addLast((T) value.clone());
	}

	public synchronized T getNext() {
		return mQueue.isEmpty() ? null : mQueue.removeFirst();
	}
}
