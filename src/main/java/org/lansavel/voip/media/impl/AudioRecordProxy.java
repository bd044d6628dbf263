/*
 * Shares one microphone AudioRecord among several observers, using a single instance held in
 * static state. addAudioRecordProxyListner creates the instance or updates its rate and frame
 * size, startProxy opens the recorder and starts a worker thread that calls readMicInfo, and
 * readMicInfo fills a preallocated frame and notifies every observer.
 * removeAudioRecordProxyListner stops the recorder once the last observer is gone. The minimum
 * buffer size is cached per sampling rate in static fields, and setSamplingRate can fill that
 * cache before start runs.
 */
package org.lansavel.voip.media.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Hashtable;
import java.util.Observer;

import org.lansavel.util.MmxLog;
import org.lansavel.util.WorkerThread;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.config.AudioConfiguration;

public class AudioRecordProxy
{
	private static AudioRecordProxy mAudioRecordProxy;
	/**
	 * mBufferSize is the size used for the next AudioRecord, while mInitBufferSize keeps the
	 * undoubled minimum for mInitSamplingRate so stop can undo the doubling done in start.
	 */
	private static int mBufferSize = 0;
	private static int mSamplingRate;
	private static int mFrameSize;
	private static int mInitSamplingRate = 0;
	private static int mInitBufferSize = 0;
	private static int mIndex = 0;
	private static int mListenerIndex = 0;
	/**
	 * Observable shared across calls, created once by the constructor; its observer count decides
	 * when recording is stopped.
	 */
	private static localObservable mLocalObservable;
	private static Hashtable<Observer, Integer> mListeners;

	private WorkerThread mReadMicInfoThrd;
	private boolean mUseRecordingTimeCompensation;
	private AudioRecord mRecord;

	/**
	 * Private: the only instance is created by addAudioRecordProxyListner.
	 */
	private AudioRecordProxy(int samplingRate, int frameSize) {
		MmxLog.d("AudioRecordProxy: AudioRecordProxy: samplingRate "
				+ samplingRate + " frameSize " + frameSize);
		mSamplingRate = samplingRate;
		mFrameSize = frameSize;
		mUseRecordingTimeCompensation = AudioConfiguration.get().useRecordingTimingCompensation();
		if (mLocalObservable == null) {
			mLocalObservable = new localObservable();
		}
		MmxLog.d("AudioRecordProxy: AudioRecordProxy: mUseRecordingTimeCompensation = "
				+ mUseRecordingTimeCompensation);
	}

	/**
	 * Rejects a different rate or frame size while the existing proxy still has observers, e.g.
	 * 16000/320 after a listener at 8000/160; once every observer is removed, the new values are
	 * accepted and setSamplingRate refreshes the cached buffer size.
	 */
	synchronized public static void addAudioRecordProxyListner(int samplingRate,
			int frameSize, Observer lstnr) throws Exception {
		if ((samplingRate != mSamplingRate || frameSize != mFrameSize)
				&& mAudioRecordProxy != null
				&& mLocalObservable != null
				&& mLocalObservable.countObservers() > 0) {
			MmxLog.d("AudioRecordProxy: addAudioRecordProxyListner: Mismatch samplingRate or frameSize");
			throw new Exception(
					"Error AudioRecordProxy: Mismatch samplingRate or frameSize");
		}
		if (mAudioRecordProxy == null) {
			mAudioRecordProxy = new AudioRecordProxy(samplingRate, frameSize);
		} else {
			setSamplingRate(samplingRate);
			mSamplingRate = samplingRate;
			mFrameSize = frameSize;
		}
		mLocalObservable.addObserver(lstnr);
	}

	/**
	 * When the last observer leaves, the recorder is stopped; if it was never started, stop's
	 * IllegalStateException reaches the caller.
	 */
	synchronized public static void removeAudioRecordProxyListner(Observer lstnr)
			throws Exception {
		MmxLog.d("AudioRecordProxy: removeAudioRecordProxyListner: start");
		mLocalObservable.deleteObserver(lstnr);
		if (mLocalObservable.countObservers() == 0) {
			MmxLog.d("AudioRecordProxy: removeAudioRecordProxyListner: done");
			mAudioRecordProxy.stop();
		}
		MmxLog.d("AudioRecordProxy: removeAudioRecordProxyListner: end");
	}

	/**
	 * Always throws, so the single instance cannot be copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		MmxLog.d("AudioRecordProxy: clone: Error: Can't clone AudioRecordProxy object");
		throw new CloneNotSupportedException("Error: Can't clone AudioRecordProxy object");
	}

	/**
	 * Does nothing while there is no recorder; otherwise it fills the next preallocated frame,
	 * marks it as microphone data and pushes it to every observer.
	 */
	public void readMicInfo() throws Exception {

		if(mAudioRecordProxy.mRecord != null) {
			MediaData data = PreallocatedAudioFrames.getNext();
			data.mConfData = false;
			// mFrameSize is used as a byte count here; partial reads advance index, and the loop
			// also ends when recording stops, leaving the rest of the frame unfilled.
			int index = 0;
			while (index < mFrameSize
					&& mAudioRecordProxy.mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				int res = mAudioRecordProxy.mRecord.read(data.getByteData(),
						index, mFrameSize - index);

				if (res == AudioRecord.ERROR_INVALID_OPERATION
						|| res == AudioRecord.ERROR_BAD_VALUE) {
					MmxLog.d("AudioRecordProxy: readMicInfo: AudioRecord.read returned "
							+ res);
					throw new Exception(
							"AudioRecordProxy: get: AudioRecord.read returned "
									+ res);
				}
				MmxLog.d("AudioRecordProxy: readMicInfo: Read mic data, res:" + res);
				index += res;
			}
			// A failure inside an observer is logged and does not end the read thread.
			try{
				mLocalObservable.setChangedVal();
				mLocalObservable.notifyObservers(data);
		    }catch(Exception e)
		    {
			    MmxLog.d("Error: Failed to notify Audio Receivers");
		    }
		}		
	}

	/**
	 * Walks the preallocated frames in a ring of 500, advancing one slot per call.
	 */
	public static MediaData getMicInfo() {
		return PreallocatedAudioFrames.getAt(mIndex++
				% 500);
	}

	/**
	 * Exceptions from start are printed and swallowed; isStarted reports whether a recorder exists
	 * afterwards.
	 */
	synchronized public static void startProxy() {
		try {
			mAudioRecordProxy.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early if a recorder exists and its read thread is alive; if that thread has died,
	 * the old recorder is stopped and released and a new one is built.
	 */
	private void start() throws Exception {
		MmxLog.d("AudioRecordProxy: start: ");
		if (mRecord != null) {
			if(mReadMicInfoThrd != null && mReadMicInfoThrd.isAlive()){
				MmxLog.d("Warning: Recoreder Already started!");
				return;
			}
			MmxLog.d("Warning: Recoreder Already started but Read Mic. thread is dead!");
			
			try{
				int recordState = mRecord.getState();
				MmxLog.d("AudioRecordProxy: start: State: " + recordState);
				if(recordState == AudioRecord.STATE_INITIALIZED){
					mRecord.stop();
					MmxLog.d("AudioRecordProxy: start: after mRecord.stop()");
					mRecord.release();
					MmxLog.d("AudioRecordProxy: start: after mRecord.release()");
				}
			}catch(Exception exc)
			{
				MmxLog.d("AudioRecordProxy: start: Error" );
				exc.printStackTrace();
			}
		}
		// The platform is only queried when the rate differs from the cached one; setSamplingRate
		// in addAudioRecordProxyListner usually makes them match already.
		if (mInitSamplingRate != mSamplingRate) {
			int bufferSize = AudioRecord.getMinBufferSize(mSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			MmxLog.d("AudioRecordProxy: start: bufferSize " + bufferSize);
			mBufferSize = bufferSize;
			mInitBufferSize = mBufferSize;
			mInitSamplingRate = mSamplingRate;
		} else {
			MmxLog.d("AudioRecordProxy: start: known bufferSize "
					+ mBufferSize);
		}
		// Doubling modifies the shared mBufferSize, which stop later restores from
		// mInitBufferSize; without that restore a 4096-byte minimum would grow to 8192 and then
		// 16384 over two starts.
		if (AudioConfiguration.get().getIncreaseAudioRecordBufferSize()) {
			mBufferSize *= 2;
		}
		MmxLog.d("AudioRecordProxy: start: bufferSize = "
				+ mBufferSize);

		// MIC is the fallback when the VOICE_RECOGNITION field is absent or unreadable through
		// reflection.
		int audioSource = MediaRecorder.AudioSource.MIC;
		try {
			// use AudioSource.VOICE_RECOGNITION when the platform defines it
			audioSource = (Integer) MediaRecorder.AudioSource.class.getField(
					"VOICE_RECOGNITION").get(null);
		} 
		catch (Exception e1) {
			MmxLog.w("AudioRecordProxy: start: unable to access AudioSource.VOICE_RECORDING by reflection");
		}

		mRecord = new AudioRecord(audioSource, mSamplingRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

		MmxLog.d("AudioRecordProxy: start 2");
		// On failed initialization mRecord is cleared, so isStarted reports false and a later
		// start builds a new recorder.
		if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			MmxLog.w("AudioRecordProxy: start: AudioRecord not initialized properly!");
			mRecord = null;

			throw new Exception("AudioRecord not initialized properly!");
		}
		// A NullPointerException is rethrown out of work, while every other exception from
		// readMicInfo is logged and swallowed.
		mReadMicInfoThrd = new WorkerThread() {
			@Override
			protected void work() throws InterruptedException {
				try {
					readMicInfo();
				} catch (NullPointerException nullExc) {
					MmxLog.d("AudioRecordProxy: start: Null Err: "
							+ nullExc.getMessage());
					nullExc.printStackTrace();
					throw nullExc;
				} catch (Exception e) {
					MmxLog.d("AudioRecordProxy: start: Err: " + e.getMessage());
					e.printStackTrace();
				}
			}
		};
		mReadMicInfoThrd.setName("StartRecording");
		// Recording starts before the thread so that readMicInfo's loop sees RECORDSTATE_RECORDING
		// on its first read.
		mRecord.startRecording();
		mReadMicInfoThrd.start();
		MmxLog.d("AudioRecordProxy: start 4");
	}

	/**
	 * Restores the undoubled buffer size first, then throws IllegalStateException if there is no
	 * recorder.
	 */
	private void stop() {
		MmxLog.d("AudioRecordProxy: stop: ");
		mBufferSize = mInitBufferSize;
		if (mRecord == null)
			throw new IllegalStateException("Not started!");

		// Interrupts the read thread and waits up to 2000 ms, then lowers its priority and waits
		// up to 2000 ms more; the recorder is released even if the thread is still alive.
		mReadMicInfoThrd.interrupt();
		try {
			mReadMicInfoThrd.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mReadMicInfoThrd.isAlive()) {
			MmxLog.d("AudioRecordProxy: stop: recording thread still alive 1");
			mReadMicInfoThrd.setThreadPriority(Thread.MIN_PRIORITY);
			try {
				mReadMicInfoThrd.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mReadMicInfoThrd.isAlive()) {
				MmxLog.d("AudioRecordProxy: stop: recording thread still alive 2");
			} else {
				MmxLog.d("AudioRecordProxy: stop: recording thread dead 2");
			}
		}

		int recordState = mRecord.getState();
		MmxLog.d("AudioRecordProxy: State: " + recordState);
		if (recordState == AudioRecord.STATE_INITIALIZED) {
			mRecord.stop();
			MmxLog.d("AudioRecordProxy: stop: after mRecord.stop()");
			mRecord.release();
			MmxLog.d("AudioRecordProxy: stop: after mRecord.release()");
		}
		MmxLog.d("AudioRecordProxy: stop: done");
		mRecord = null;
	}
	
	public boolean isStarted() {
		return mRecord != null;
	}

	/**
	 * Recomputes the cached minimum when the rate changes; on ERROR or ERROR_BAD_VALUE the cached
	 * rate is reset to 0 so start queries again, otherwise the value also becomes the restore size
	 * used by stop.
	 */
	public static void setSamplingRate(int rate) {
		if (mInitSamplingRate != rate) {
			mInitSamplingRate = rate;
			mBufferSize = AudioRecord.getMinBufferSize(mInitSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (mBufferSize == AudioRecord.ERROR
					|| mBufferSize == AudioRecord.ERROR_BAD_VALUE) {
				mInitSamplingRate = 0;
			}
			else{
				mInitBufferSize = mBufferSize;				
			}
		}
	}
}
