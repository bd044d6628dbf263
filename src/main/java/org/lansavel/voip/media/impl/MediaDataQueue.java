package org.lansavel.voip.media.impl;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.IMediaDataHandler;
import org.lansavel.voip.media.MediaData;

/**
 * A queue of media data with an optional minimum buffering depth.
 * 
 */
public class MediaDataQueue implements IMediaDataSource, IMediaDataHandler,
		AudioEngineComponent {

	private static final boolean DEBUG = false;

	private BlockingQueue<MediaData> mMainQueue;

	private int mBufferSize = 0;

	private LinkedList<MediaData> mBufferingQueue = new LinkedList<MediaData>();

	private int mMin;

	private int mMax;

	private boolean mBlocking;

	private MediaData mDefaultData;

	public MediaDataQueue(int min, int max, boolean blocking,
			MediaData defaultData) {

		MmxLog.d("MediaDataQueue(" + hashCode() + "): MediaDataQueue: min " + min + " max " + max
				+ " defaultData " + defaultData);
		// Both sizes must be non-negative. A max of 0 means unbounded; otherwise min must be below
		// max.
		if ((min < 0) || (max < 0) || ((max > 0) && (min >= max))) {
			throw new IllegalArgumentException("Bad sizes!");
		}
		mMin = min;
		mMax = max;
		initMainQueue();
		mBlocking = blocking;
		mDefaultData = defaultData;

	}

	public MediaData get() throws InterruptedException {

		// Non-blocking mode returns the default only when the queue is empty. Otherwise take()
		// returns at once.
		if (mBlocking || !mMainQueue.isEmpty()) {
			// OK, let's block on the queue
			return mMainQueue.take();
		} else {
			// Not blocking, just return default data
			return mDefaultData;
		}
	}

	public void handle(MediaData data) {

		boolean overflowCondition = false;
		
		if (mMin == 0) {

			// No minimum buffer size, let's just add it to the main queue
			if (!mMainQueue.offer(data)) {
				overflowCondition = true;
			}
		} else {

			// We do have a minimum buffer size

			if (mMainQueue.remainingCapacity() > 0) {

				// and if there is space in the main queue, we can enqueue. Add
				// it to the buffering queue and check the buffer size
				mBufferingQueue.offer(data);
				// Holds back min frames, and once min are held each new frame releases the oldest.
				// With min 2, the third frame releases the first.
				if (mBufferSize == mMin) {
					// We've filled up the buffering queue, so start adding
					// items
					mMainQueue.offer(mBufferingQueue.poll());
				} else {
					mBufferSize++;
				}
			} else {
				overflowCondition = true;
			}
		}

		// Overflow discards the whole main queue but keeps the buffering queue. When min is 0, the
		// frame that did not fit is lost too.
		if (overflowCondition) {
			// overflow - reset the main queue, the same one a blocked get() waits on
			mMainQueue.clear();
		}
	}

	public void start() throws Exception {
	}

	public void stop() {
	}

	public int getMin() {
		return mMin;
	}

	public int getMax() {
		return mMax;
	}

	private void initMainQueue() {
		if (mMax > 0) {
			// Capacity is max-min because min frames wait in the buffering queue. For example, max
			// 10 and min 3 give 7.
			mMainQueue = new ArrayBlockingQueue<MediaData>(mMax - mMin, true);
		} else {
			mMainQueue = new LinkedBlockingQueue<MediaData>();
		}
	}
}
