/*
 * Supplies outgoing microphone frames, optionally mixed with conference audio. Unless built in
 * incoming mode, the instance registers itself with AudioRecordProxy, which pushes MediaData into
 * update(); update() files each frame into the recorded or conference store and wakes get() for
 * recorded frames. get() takes one frame from each store, converts to 16-bit samples, applies the
 * gain chosen by a shared preference and the device boost flag, mixes, writes the result back into
 * the frame's bytes and returns it. stop() deregisters, marks the source stopped and wakes a
 * waiting get(), which then throws InterruptedException.
 */
package org.lansavel.voip.media.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.util.ArrayUtils;
import org.lansavel.util.AudioUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.R;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.config.AudioConfiguration;

public class AudioRecordingSource implements IMediaDataSource, AudioEngineComponent, Observer {

	/**
	 * Static, so shared by every instance; each constructor overwrites it.
	 */
	private static int mSamplingRate;
	private static int mBufferSize = 0;
	/**
	 * Cached by setSamplingRate(); stop() resets mBufferSize back to mInitBufferSize.
	 */
	private static int mInitSamplingRate = 0;
	private static int mInitBufferSize = 0;
	/**
	 * Set only by stop(); once true, a get() that finds no frame throws InterruptedException
	 * instead of returning null.
	 */
	private boolean mIsStopped = false;
	private boolean mUseMicBoost;
	private int mFrameSize;
	/**
	 * Volatile because setMicrophoneMute() is unsynchronized while get() reads it under the
	 * instance lock.
	 */
	private volatile boolean mMicrophoneMute;
	private AudioRecord mRecord;	
	private boolean mUseRecordingTimeCompensation; 
	private boolean mSpeakerMode;
	private boolean mMediaOnHold;
	/**
	 * Scratch buffers reused by every get() call, which is why get() is synchronized.
	 */
	private short [] mRecordingFrame;
	private short [] mConfFrame;
	private PreallocatedAudioFramesEx mRecorded;
	private PreallocatedAudioFramesEx mConf;
	private static Integer mWaitObj;
	private Context mContext;

	// Constructor
	public AudioRecordingSource(int samplingRate, int frameSize, boolean incomingMode) {
		MmxLog.d("AudioRecordingSource: AudioRecordingSource: samplingRate "+samplingRate+
				" frameSize "+frameSize);
		mSamplingRate = samplingRate;
		mFrameSize = frameSize;
		mUseRecordingTimeCompensation = AudioConfiguration.get().useRecordingTimingCompensation();
		
		mRecorded = new PreallocatedAudioFramesEx(mFrameSize, 500);
		mConf = new PreallocatedAudioFramesEx(mFrameSize, 500);
		// Frame size is in bytes and samples are 16-bit, so 320 bytes gives 160 samples.
		mRecordingFrame = new short[mFrameSize/2];
		mConfFrame = new short[mFrameSize/2];
		// In incoming mode nothing registers this instance here, so update() is not fed by the
		// proxy from this constructor; a failed registration is only logged.
		if(!incomingMode) {
			try {
				AudioRecordProxy.addAudioRecordProxyListner(mSamplingRate, 
						mFrameSize, this);
			} catch (Exception exc) {
				String errMsg = exc.getMessage();
				MmxLog.d("AudioRecordingSource: AudioRecordingSource: Err: "+errMsg);
				System.out.println("AudioRecordingSource: AudioRecordingSource: Err: "+errMsg);
			}
		}
		MmxLog.d("AudioRecordingSource: AudioRecordingSource: mUseRecordingTimeCompensation = "+
		mUseRecordingTimeCompensation);
		// Static lock replaced by each constructor.
		mWaitObj = new Integer(1);
		mContext = ApplicationContext.get();
	}

	@Override
	public synchronized MediaData get() throws Exception {
		// Delay for about nine tenths of a frame time
		if(mUseRecordingTimeCompensation) {
			// Sleeps while holding the instance lock, so update() calls block for that time; if
			// getFrameTime returns 20, the sleep is 20 * 9 / 10 = 18.
			Thread.sleep((AudioUtils.getFrameTime(mFrameSize/2, mSamplingRate)) * 9 / 10);
		}
		MediaData recData = null;
		MediaData confData = null;
		try {
			recData = mRecorded.getNext();
			// Waits once, not in a loop: after update() or stop() notifies, it retries once and
			// may still get null.
			if((null == recData) && (!mIsStopped)) {
				wait();
				recData = mRecorded.getNext();
			}
			// Conference data is never waited for; it is taken only if already present.
			confData = mConf.getNext();
			synchronized(mWaitObj) {
				if(recData != null) {
					// Convert to short array
					ArrayUtils.convertByteArrayToShortArray(recData.getByteData(), 
							recData.getOffset(), mRecordingFrame, 0, mRecordingFrame.length);
				}
				// Apply the microphone gain
				int micGainVal = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
						mContext.getString(R.string.sp_mic_gain), 1);
				// Gain cases: preference 1 on a boosted device gives x8, or x4 in speaker mode;
				// preference 2 gives x4; any other value reached here, such as 3, gives x8. The
				// preference is reread on every frame.
				if((mUseMicBoost || (micGainVal == 2) ||
						(micGainVal == 3)) &&
						(null != recData)) {
					if(mUseMicBoost && (micGainVal == 1))  {
						// Boosted devices get extra gain, less in speaker mode
						if(!mSpeakerMode) {
							multiplyBy8(mRecordingFrame, 0, mRecordingFrame.length);
						} else {
							multiplyBy4(mRecordingFrame, 0, mRecordingFrame.length);
						}
					} else if (micGainVal == 2) {
						multiplyBy4(mRecordingFrame, 0, mRecordingFrame.length);
					} else {
						multiplyBy8(mRecordingFrame, 0, mRecordingFrame.length);
					}
				}
				if(confData != null) {
					// Convert to short array
					ArrayUtils.convertByteArrayToShortArray(confData.getByteData(), 
							confData.getOffset(), mConfFrame, 0, mConfFrame.length);
				}
				// Frames were already removed above, so muting discards them; a fresh silence
				// frame is returned instead.
				if((mMicrophoneMute || mMediaOnHold) && !mIsStopped) {
					// Microphone muted or on hold
					return MediaData.newSilenceMediaData(mFrameSize);
				} else if((recData != null) && (confData != null)) {
					// Mix the conference audio into the recording
					ArrayUtils.arraysMixer(mRecordingFrame, mConfFrame, mRecordingFrame);
				}
				// Give the data to caller
				if(null != recData) {
					// Convert short array to byte
					ArrayUtils.convertShortArrayToByteArray(mRecordingFrame, 0, recData.getByteData(), 0, 
							mRecordingFrame.length);
					// The recorded frame's own byte array is reused as the output buffer.
					return recData;
				} else if(null != confData) {
					// Convert short array to byte
					ArrayUtils.convertShortArrayToByteArray(mConfFrame, 0, confData.getByteData(), 0, 
							mConfFrame.length);
					// With no recorded frame, the conference frame is returned without any
					// microphone gain.
					return confData;
				}
			}
		} catch(Exception vectorExc) {
			// Errors while not stopped are logged and swallowed, and the method falls through to
			// return null.
			MmxLog.d("AudioRecordingSource: Error: get: Message: "+
					vectorExc.getMessage()+" rec: "+recData+" conf: "+confData);
			if(mIsStopped) {
				// Stopped already
				MmxLog.d("AudioRecordingSource: Error: get: Stopped");
				throw new InterruptedException();
			}
		}		
		// Stopped already
		if(mIsStopped) {
			MmxLog.d("AudioRecordingSource: get: Stopped");
			throw new InterruptedException();
		}
		return null;
	}

	/**
	 * Multiplies each sample by 4 with a two-bit left shift, clipped to the sample range.
	 */
	void multiplyBy4(short [] lin, final int off, final int len) {
		// Example: 10000 << 2 = 40000, clipped to 32767; -9000 becomes -36000, clipped to -32768.
		int i, j;
		for (i = 0; i < len; i++) {
			j = lin[i + off];
			lin[i + off] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, j <<= 2));
		}
	}

	/**
	 * Multiplies each sample by 8 with a three-bit left shift, clipped to the sample range.
	 */
	void multiplyBy8(short [] lin, final int off, final int len) {
		// Example: 5000 << 3 = 40000, clipped to 32767.
		int i, j;
		for (i = 0; i < len; i++) {
			j = lin[i + off];
			lin[i + off] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, j <<= 3));
		}
	}

	@Override
	public void start() throws Exception {		
		MmxLog.d("AudioRecordingSource: start: ");
		AudioRecordProxy.startProxy();
		String model = Build.MODEL;
		// Turns on mic boost for two specific device models.
		if(((null != model) && model.equalsIgnoreCase("GT-I9100")) ||
				model.equalsIgnoreCase("GT-P1000")) {
			mUseMicBoost = true;
		}
	}

	@Override
	public synchronized void stop() {
		MmxLog.d("AudioRecordingSource: stop: ");
		mBufferSize = mInitBufferSize;
		try {
			AudioRecordProxy.removeAudioRecordProxyListner(this);
		} catch(Exception exc) {
			MmxLog.d("AudioRecordingSource: Already stopped: "+exc.getMessage());
			System.out.println("AudioRecordingSource: Already stopped: "+exc.getMessage());
		}
		// The flag is set before notify() so the woken get() sees it after its retry.
		mIsStopped = true;
		notify();
		MmxLog.d("AudioRecordingSource: stop: done");
	}

	public void setMicrophoneMute(boolean on) {
		mMicrophoneMute = on;
	}

	public void setMediaOnHold(boolean on) {
		mMediaOnHold = on;
	}

	public boolean isStarted() {
		return (mRecord != null);
	}
	
	public static void setSamplingRate(int rate) {
		// Recomputes only when the rate changes; an error result resets the rate to 0 so the same
		// rate is retried next call, while mInitBufferSize keeps its last good value.
		if(mInitSamplingRate != rate) {
			mInitSamplingRate = rate;
			mBufferSize = AudioRecord.getMinBufferSize(mInitSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if((mBufferSize == AudioRecord.ERROR_BAD_VALUE)	|| (mBufferSize == AudioRecord.ERROR)) {
				// Bad rate
				mInitSamplingRate = 0;
			} else {
				// Update min buffer size
				mInitBufferSize = mBufferSize;
			}
		}
	}

	@Override
	public synchronized void update(Observable observable, Object dataObj) {
		try {
			// Only non-conference frames wake get(), since get() waits only on the recorded store;
			// a bad cast is logged.
			if(!((MediaData)dataObj).mConfData) {
				mRecorded.setValue((MediaData)dataObj);
				notify();
			} else {
				mConf.setValue((MediaData)dataObj);
			}
		} catch (Exception vectorExc) {
			MmxLog.d("AudioRecordingSource: update: Error: "+vectorExc.getMessage());
		}
	}

	public void setSpeakerMode(boolean mode) {
		mSpeakerMode = mode;		
	}
}
