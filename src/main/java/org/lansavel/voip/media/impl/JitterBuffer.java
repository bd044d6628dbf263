package org.lansavel.voip.media.impl;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lansavel.util.ArrayUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.IMediaDataHandler;
import org.lansavel.voip.media.MediaData;

/**
 * Adaptive jitter buffer for incoming media frames.
 */
public class JitterBuffer implements IMediaDataHandler, IMediaDataSource,
		AudioEngineComponent, Observer {

	// If this is enabled, important audio debugging info is printed.
	private static final boolean DEBUG = false;

	// Name used in debug output
	private String mName = "";

	private MediaData mDefaultData;

	// Min/max buffer fullness levels in milliseconds
	private int mMinLatency;
	private int mMaxLatency;

	// Number of milliseconds of data in one frame, used for stats
	private int mMillisPerFrame;

	private JitterBufferConfig mConfig;

	// All of the frames in the buffer
	private BlockingQueue<MediaData> mFrames;

	// Data for the conference recordings
	private ConcurrentLinkedQueue<MediaData> mConfFrames;

	// Observer members
	private localObservable mLocalObservable;

	// Conference members
	private short[] mRecordingFrame; // The recording frames
	private short[] mConfFrame; // The conference frames
	private short[] mMixedFrame; // The final conference frame

	// Number of milliseconds of audio that has been output to the audio line
	// since the last update
	private int mUpdateCount;

	// Number of buffer underruns since the last update
	private int mUnderrunCount;

	// Number of audio frames that are currently buffered
	private int mFrameCount;

	// Whether this is the initial filling
	private boolean mFillingState;

	// Whether this jitter buffer should be blocking.
	private boolean mBlocking;

	private long mLastFrameTime;

	private int mLastFrameSequence;

	/**
	 * Getter for the adaptive jitter buffer configuration.
	 * 
	 * @return the configuration
	 */
	public static JitterBufferConfig getAdaptiveJitterBufferConfig() {
		// Latencies are in milliseconds. The minimum starts at 60 ms and moves in 10 ms steps
		// within 20 to 200 ms. The maximum starts at 140 ms and moves 20 ms per step.
		JitterBufferConfig retval = new JitterBufferConfig();
		retval.mMinLatencyStart = 60;
		retval.mMinLatencyStep = 10;
		retval.mMinLatencyLowerBound = 20;
		retval.mMinLatencyUpperBound = 200;
		retval.mMaxLatencyStart = 140;
		retval.mMaxLatencyStep = 20;
		retval.mUpdateCycle = 2000; // 2 sec
		retval.mUnderrunPerSecondLowerThreshold = 0.05f;
		retval.mUnderrunPerSecondUpperThreshold = 0.2f;
		retval.mDetectSpikes = true;
		return retval;
	}

	/**
	 * Gets a plain queue configuration without latency adaptation.
	 * 
	 * @return the configuration.
	 */
	public static JitterBufferConfig getQueueConfig() {
		JitterBufferConfig retval = new JitterBufferConfig();
		retval.mMinLatencyStart = 0;
		retval.mMinLatencyStep = 0;
		retval.mMinLatencyLowerBound = 0;
		retval.mMinLatencyUpperBound = 0;
		retval.mMaxLatencyStart = 0;
		retval.mMaxLatencyStep = 0;
		retval.mUpdateCycle = 0;
		retval.mUnderrunPerSecondLowerThreshold = 0;
		retval.mUnderrunPerSecondUpperThreshold = 0;
		retval.mDetectSpikes = false;
		return retval;
	}

	/**
	 * Create an audio jitter buffer
	 * 
	 * @param config
	 *            Configuration for the jitter buffer.
	 * @param millisPerFrame
	 *            Milliseconds elapsed between frames
	 * @param blocking
	 *            Whether calls to get() should block.
	 * @param defaultData
	 *            What to return for get() calls (ignored for blocking =
	 *            true)
	 * 
	 */
	public JitterBuffer(JitterBufferConfig config, int millisPerFrame,
			boolean blocking, MediaData defaultData) {
		mConfig = config;
		mMinLatency = mConfig.mMinLatencyStart;
		mMaxLatency = mConfig.mMaxLatencyStart;
		mMillisPerFrame = millisPerFrame;
		mUpdateCount = 0;
		mUnderrunCount = 0;
		mFrameCount = 0;
		// Start the jitter buffer in the "filling" state, so that method blocks
		// initially
		mFillingState = true;
		mLastFrameTime = 0;
		mLastFrameSequence = -1;
		mBlocking = blocking;
		mDefaultData = defaultData;
		int maxLatency = mMaxLatency;
		// Capacity covers the largest maximum latency the minimum can reach. With the adaptive
		// config, (200-60)/10 = 14 steps, 140+14*20 = 420 ms, which is 21 frames at 20 ms per
		// frame.
		if (mConfig.mMinLatencyStep != 0) {
			int maxBufferSteps = (mConfig.mMinLatencyUpperBound - mMinLatency)
					/ mConfig.mMinLatencyStep;
			maxLatency += (mConfig.mMaxLatencyStep * maxBufferSteps);
		}
		// No maximum (the plain queue configuration) leaves the queue unbounded.
		mFrames = (maxLatency / mMillisPerFrame > 0) ? new ArrayBlockingQueue<MediaData>(maxLatency
				/ mMillisPerFrame) : new LinkedBlockingQueue<MediaData>();

		// Conference members
		mLocalObservable = new localObservable();
		// Conference work buffers are fixed at 160 samples, whatever the frame size.
		mRecordingFrame = new short[160];
		mConfFrame = new short[160];
		mMixedFrame = new short[160];
	}

	/**
	 * Handle an incoming media data packet and add it to the jitter buffer if
	 * possible.
	 * 
	 * @param data
	 *            the data
	 * @throws Exception
	 *             If error.
	 */
	public synchronized void handle(MediaData data) throws Exception {
		// Check if packets are being received often enough
		long now = System.currentTimeMillis();
		int currentFrameSequence = data.getSequence();
		// Compares the real arrival gap with the gap the sequence numbers imply. For example, 3
		// frames at 20 ms means 60 ms expected. Arriving after 140 ms gives 80, which reaches 2*40
		// when the minimum latency is 40, and counts as a spike.
		if (mConfig.mDetectSpikes && (mLastFrameTime != 0)
				&& (mLastFrameSequence != -1)) {
			int framesElapsed = currentFrameSequence - mLastFrameSequence;
			int millisElapsed = mMillisPerFrame * framesElapsed;
			int actualInterval = (int) Math.abs((now - mLastFrameTime)
					- millisElapsed);
			if (actualInterval >= (2 * mMinLatency)) {
				updateForSpike(actualInterval);
			}
			if (DEBUG) {
				MmxLog.d("JitterBuffer(" + mName + "): handle: " + framesElapsed
						         + " frames elapsed, " + actualInterval
						         + "ms compared to " + millisElapsed + "ms"
						         + (framesElapsed > 0 ? " positive" : " negative"));
			}
		}

		mLastFrameTime = now;
		mLastFrameSequence = currentFrameSequence;

		int newBufferedAmount = mMillisPerFrame * (mFrameCount + 1);
		// If our buffer is full, remove frames based on the step size so we
		// don't needlessly lag
		if ((mMaxLatency != 0) && (newBufferedAmount > mMaxLatency)) {
			// Drop the frames that exceed the minimum latency
			int maxBufferSteps = (mMaxLatency - mMinLatency) / mMillisPerFrame;
			for (int i = 0; i < maxBufferSteps; i++) {
				mFrames.remove();
				mFrameCount--;
			}
		}

		// Buffer the frames for tracking actual latency regardless
		mFrames.offer(data);
		mFrameCount++;
		// Check if we finished filling the buffer
		if (mFillingState && (newBufferedAmount >= mMinLatency)) {
			mFillingState = false;
			if (mBlocking) {
				notifyAll();
			}
		}// Observer
		if ((null != mLocalObservable) && (mLocalObservable.countObservers() > 0)) {
			try {
				mLocalObservable.setChangedVal();
				mLocalObservable.notifyObservers(data);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	public synchronized MediaData get() throws Exception {
		// Check if we've just ran out of real frames or if we've just started,
		// and enter filling state if this happened
		if ((mFrameCount == 0) && !mFillingState) {
			mFillingState = true;
			if (DEBUG) {
				MmxLog.d("JitterBuffer(" + mName + "): get: Underrun detected");
			}
			mUnderrunCount++;
		}
		if (mFillingState) {
			// If the filling process is still in progress, wait until the
			// actual frames have caught up or return the default frame
			if (mBlocking) {
				// wait() releases the lock so handle() can add frames, until filling has ended.
				while (mFillingState) {
					wait();
				}
			} else {
				return mDefaultData;
			}
		}
		// Update the minimum and maximum buffer sizes
		mUpdateCount += mMillisPerFrame;
		if ((mConfig.mUpdateCycle != 0)
				&& (mUpdateCount >= mConfig.mUpdateCycle)) {
			updateBounds();
			mUpdateCount = 0;
			mUnderrunCount = 0;
		}
		// Actual media data available ...
		mFrameCount--;
		// get conference data from confdata queue
		MediaData confData = null;
		// mConfFrames exists only after addObserver(). Either way, the returned frame is the
		// oldest queued one.
		if (null != mConfFrames) {
			confData = mConfFrames.poll();
		}
		MediaData data;
		if (null != confData) {
			// Prepare the recording data
			ArrayUtils.convertByteArrayToShortArray(confData.getByteData(),
					confData.getOffset(), mRecordingFrame, 0,
					mRecordingFrame.length);

			data = mFrames.poll();
			ArrayUtils.convertByteArrayToShortArray(data.getByteData(),
					data.getOffset(), mConfFrame, 0, mConfFrame.length);
		} else {
			// return the oldest frame in the queue
			data = mFrames.poll();
		}
		return data;
	}

	public void start() throws Exception {
	}

	public void stop() {
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Update the minimum and maximum buffer sizes based on the recent number of
	 * underruns.
	 */
	private void updateBounds() {
		// With a 2000 ms cycle, 1 underrun gives 0.5 per second. That is above 0.2, so latency
		// grows. Zero underruns gives 0, below 0.05, so latency shrinks.
		float updateDurationSeconds = mUpdateCount / 1000f;
		float underrunsPerSecond = mUnderrunCount / updateDurationSeconds;
		if (DEBUG) {
			MmxLog.d("JitterBuffer(" + mName
					+ "): updateBounds: underrun/sec = " + underrunsPerSecond);
		}
		if (underrunsPerSecond > mConfig.mUnderrunPerSecondUpperThreshold) {
			// Increase the minimum and maximum buffer size
			if (mMinLatency <= (mConfig.mMinLatencyUpperBound - mConfig.mMinLatencyStep)) {
				mMinLatency += mConfig.mMinLatencyStep;
				mMaxLatency += mConfig.mMaxLatencyStep;
				if (DEBUG) {
					MmxLog.d("JitterBuffer(" + mName + "): updateBounds: Increased min to "
							+ mMinLatency);
				}
			}
		} else if (underrunsPerSecond < mConfig.mUnderrunPerSecondLowerThreshold) {
			// Decrease the minimum and maximum buffer size
			if (mMinLatency >= (mConfig.mMinLatencyLowerBound + mConfig.mMinLatencyStep)) {
				mMinLatency -= mConfig.mMinLatencyStep;
				mMaxLatency -= mConfig.mMaxLatencyStep;
				if (DEBUG) {
					MmxLog.d("JitterBuffer(" + mName + "): updateBounds: Decreased min to "
							+ mMinLatency);
				}
			}
		}
	}

	/**
	 * Update for a sudden spike in packet time.
	 * 
	 * @param timeSinceLastPackets
	 *            How long it's been between packets.
	 */
	private void updateForSpike(int timeSinceLastPackets) {
		// Increase our buffer by a multiple of the step based on how much
		// bigger the time between
		// packets was since the minimum buffer time.
		int newMinBuffer = Math.min(timeSinceLastPackets,
				mConfig.mMinLatencyUpperBound);
		// For example, a gap of 140 with minimum 60 and step 10 gives a multiple of 8, so the
		// minimum becomes 140 and the maximum grows by 160. The gap is capped at the upper bound.
		// A step of 0 would divide by zero, so spike detection needs a nonzero step.
		int multiple = (newMinBuffer - mMinLatency) / mConfig.mMinLatencyStep;
		mMinLatency += mConfig.mMinLatencyStep * multiple;
		mMaxLatency += mConfig.mMaxLatencyStep * multiple;
	}

	// Conference

	public void update(Observable observable, Object dataObj) {
		// Requires addObserver() to have created the queue first.
		mConfFrames.add((MediaData) dataObj);
	}

	/**
	 * Each call replaces the conference queue, so pending conference frames are discarded.
	 */
	public void addObserver(Observer lstnr) {
		if (null != mLocalObservable) {
			mLocalObservable.addObserver(lstnr);
			// Create the queue
			mConfFrames = new ConcurrentLinkedQueue<MediaData>();
		}
	}

	public void removeObservers() {
		if (null != mLocalObservable) {
			mLocalObservable.deleteObservers();
		}
		// Once this is null, addObserver() does nothing and handle() skips notifications.
		mLocalObservable = null;
	}

	/**
	 * Contains values for configuring a jitter buffer for incoming audio.
	 */
	public static class JitterBufferConfig {

		// The minimum latency to start with
		public int mMinLatencyStart;

		// How much to increase the minimum latency per adjustment
		public int mMinLatencyStep;

		// The lowest value the minimum latency can be set to
		public int mMinLatencyLowerBound;

		// The highest value the minimum latency can be set to
		public int mMinLatencyUpperBound;

		// The maximum latency to start with
		public int mMaxLatencyStart;

		// How much to increase the maximum latency per adjustment
		public int mMaxLatencyStep;

		// How often to update the latency, in milliseconds
		public int mUpdateCycle;

		// How many underruns per second below which the latency is decreased
		public float mUnderrunPerSecondLowerThreshold;

		// How many underruns per second before increasing the latency
		public float mUnderrunPerSecondUpperThreshold;

		// Whether to try and detect sudden spikes
		public boolean mDetectSpikes;
	}
}
