/*
 * Plays 16-bit mono PCM frames through a streaming AudioTrack on the voice-call stream, then hands
 * each written frame to registered observers and to the next handler in the chain. start builds
 * and starts the track, handle writes frames only while it is playing, and stop releases it and
 * drops the observers. The minimum buffer size is cached in static fields shared by every
 * instance, keyed by sampling rate, and setSamplingRate can fill that cache before start runs.
 * adjustAudioLevel scales only this track's gain from the system voice-call volume index.
 */
package org.lansavel.voip.media.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observer;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class AudioPlaybackHandler extends ChainedMediaDataHandler implements AudioEngineComponent
{
	/**
	 * Shared by all instances: the minimum AudioTrack buffer size cached for mInitSamplingRate, so
	 * start skips the platform query when the rate has not changed.
	 */
	private static int mBufferSize = 0;
	private static int mInitSamplingRate = 0;

	private AudioTrack mTrack;
	private FileOutputStream mPlayFile;
	private localObservable mLocalObservable;
	private int mSamplingRate;

	public AudioPlaybackHandler(int samplingRate) {
		mSamplingRate = samplingRate;
	}

	/**
	 * Throws IllegalStateException if a track already exists; a track that fails to initialize is
	 * released and nulled before the exception, so start can be called again.
	 */
	@Override
	public void start() throws Exception {
		MmxLog.d("AudioPlaybackHandler: start: ");
		if (mTrack != null)
			throw new IllegalStateException("Already started!");

		if (mInitSamplingRate != mSamplingRate) {
			int bufferSize = AudioTrack.getMinBufferSize(mSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			MmxLog.d("AudioPlaybackHandler: start: bufferSize " + bufferSize);
			mBufferSize = bufferSize;
			mInitSamplingRate = mSamplingRate;
		} else {
			MmxLog.d("AudioPlaybackHandler: start: known bufferSize "
					+ mBufferSize);
		}
		mTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSamplingRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferSize,
				AudioTrack.MODE_STREAM);
		if (mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			mTrack.release();
			mTrack = null;
			throw new Exception("AudioTrack not initialized properly!");
		}
		mTrack.play();
	}

	/**
	 * Requires a prior successful start, otherwise throws IllegalStateException; only an
	 * IOException from closing the file is caught.
	 */
	@Override
	public void stop() {
		MmxLog.d("AudioPlaybackHandler: stop: ");
		if (mTrack == null)
			throw new IllegalStateException("Not started!");
		mTrack.stop();
		mTrack.release();
		mTrack = null;
		try {
			if (mPlayFile != null)
				mPlayFile.close();
			if (mLocalObservable != null)
				mLocalObservable.deleteObservers();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(MediaData data) throws Exception {
		// Frames that arrive before start, after stop or while the track is not playing are
		// dropped without reaching observers or the next handler.
		if (mTrack == null || mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			return;
		int index = data.getOffset();
		int end = data.getOffset() + data.getLength();
		// In stream mode write can accept fewer bytes than requested, so the loop runs until the
		// whole frame has been written; an error code or a write of nothing stops it.
		while (index < end) {
			int res = mTrack.write(data.getByteData(), index, end - index);
			if (res <= 0) {
				throw new Exception(
						"AudioPlaybackHandler: handle: AudioTrack.write returned "
								+ res);
			}
			index += res;
		}
		// The conference flag is set on the same MediaData that is then passed on, so later
		// handlers see it too; a failure while notifying is only logged and the frame is still
		// passed.
		if (mLocalObservable != null && mLocalObservable.countObservers() > 0) {
			try {
				data.mConfData = true;
				mLocalObservable.setChangedVal();
				mLocalObservable.notifyObservers(data);
			} catch (Exception e) {
				MmxLog.d("Error: Failed to notify RTP Receivers");
			}
		}
		pass(data);
	}

	/**
	 * Takes the system voice-call volume index, moves it one step in the requested direction and
	 * applies index/max as this track's gain; the system volume itself is not changed, so repeated
	 * calls start from the same index. With index 3 of 5 and direction true, the gain becomes 4/5
	 * = 0.8; at 5 of 5 nothing happens.
	 */
	public void adjustAudioLevel(boolean direction) {

		AudioManager am = (AudioManager) ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);
		int currentVolumeLevel = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int maxVolumeLevel = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if (currentVolumeLevel < maxVolumeLevel && direction == true) {

			currentVolumeLevel = currentVolumeLevel + 1;
			mTrack.setStereoVolume(
					(float) currentVolumeLevel / (float) maxVolumeLevel,
					(float) currentVolumeLevel / (float) maxVolumeLevel);

		} else if(currentVolumeLevel > 0 && direction == false) {

			currentVolumeLevel = currentVolumeLevel - 1;
			mTrack.setStereoVolume(
					(float) currentVolumeLevel / (float) maxVolumeLevel,
					(float) currentVolumeLevel / (float) maxVolumeLevel);
		}
	}

	/**
	 * Fills the shared buffer-size cache ahead of start; on ERROR or ERROR_BAD_VALUE the cached
	 * rate is reset to 0, so the next start queries the size again.
	 */
	public static void setSamplingRate(int rate) {
		if (mInitSamplingRate != rate) {
			mInitSamplingRate = rate;
			mBufferSize = AudioTrack.getMinBufferSize(mInitSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (mBufferSize == AudioTrack.ERROR
					|| mBufferSize == AudioTrack.ERROR_BAD_VALUE) {
				mInitSamplingRate = 0;
			}
		}
	}

	public void addObserver(Observer lstnr)	{
		if(mLocalObservable == null){
			mLocalObservable = new localObservable();
		}
		mLocalObservable.addObserver(lstnr);
	}

	/**
	 * Nulling the observable makes handle skip notification until addObserver creates a new one.
	 */
	public void removeObservers() {
		if(mLocalObservable != null)
			mLocalObservable.deleteObservers();
		mLocalObservable = null;
	}
}
