package org.lansavel.util;

/**
 * A ring of count clones of a template; getNext cycles through them.
 */
public class PreallocatedData<T extends CloneableObject> {

	private final Object[] mItems;
	private int mNext = 0;

	@SuppressWarnings("unchecked")
	public PreallocatedData(T template, int count) {
		mItems = new Object[count];
		for (int i = 0; i < count; i++) {
			mItems[i] = (T) template.clone();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized T getNext() {
		T item = (T) mItems[mNext];
		mNext = (mNext + 1) % mItems.length;
		return item;
	}

	@SuppressWarnings("unchecked")
	public synchronized T getAt(int index) {
		return (T) mItems[index];
	}

	/**
	 * Puts item in the slot that getNext hands out next.
	 */
	public synchronized void setItem(T item) {
		mItems[mNext] = item;
	}
}
