package org.lansavel.voip.media.impl;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.util.ArrayUtils;
import org.lansavel.util.AudioUtils;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

/**
 * Suppresses ambient noise picked up by the microphone while the remote party
 * is being played back loudly.
 * 
 * The playback handler tracks whether playback is currently loud, that is
 * whether a played frame comes close enough to the loudest playback level seen
 * so far. Loud playback stays active for a window of frames.
 * 
 * While loud playback is active, the recording handler counts recorded frames
 * that are much quieter than the loudest recorded level seen so far. Once
 * enough such frames follow each other, they are divided by the attenuation
 * divider.
 * 
 * Recorded frames are also mixed with conference audio delivered through
 * {@link #update(Observable, Object)}.
 * 
 * Both maximum amplitudes start at the empirical value of 500.
 */
public class AdaptiveNoiseGate implements Observer
{
	// loudest average recorded amplitude seen so far
	private short mRecordingMaxAmplitude = 500;

	// loudest average playback amplitude seen so far
	private short mPlaybackMaxAmplitude = 500;

	// consecutive recorded noise frames during loud playback;
	// reset on any other recorded frame
	private int mRecordingNoiseFrameCount = 0;

	// frames counted since loud playback was activated
	private int mPlaybackSilenceFrameCount = 0;

	/**
	 * Recorded noise frames are divided by mAttenuationDivider; the other two dividers are integer
	 * ratio thresholds used in processRecording and processPlayback.
	 */
	private int mAttenuationDivider;
	private int mRecordingNoiseThresholdDivider;
	private int mPlaybackLoudThresholdDivider;
	// window of frames to keep loud playing active
	private int mPlaybackActivationWindowFrames;

	// how many frames of recorded noise have to be caught before attenuation
	private int mRecordingMinimumNoiseFrames;

	// set while the remote party's playback is loud
	private volatile boolean mLoudPlayback = false;

	private short[] mRecordingFrame;

	private short[] mPlaybackFrame;

	private short[] mConfFrame;

	private PreallocatedAudioFramesEx mConf;

	private ChainedMediaDataHandler mRecordingHandler, mPlaybackHandler;

	/**
	 *
	 * @param frameSize
	 *            number of samples in a frame
	 * @param samplingRate
	 * @param attenuationDivider
	 *            the bigger the attenuationDivider the more a soft noise is
	 *            going to get attenuated
	 * @param recordingNoiseThresholdDivider
	 *            the bigger the recordingNoiseThresholdDivider the quieter a
	 *            recorded frame must be, relative to the loudest one, to count
	 *            as noise
	 * @param playbackLoudThresholdDivider
	 *            the smaller the playbackLoudThresholdDivider the more loud the
	 *            played sound must be
	 * @param playbackActivationWindow
	 *            the bigger the window the slower loud playing mode drops
	 * @param recordingMinimumNoiseTime
	 *            how long recorded noise has to last before it is attenuated
	 */
	public AdaptiveNoiseGate(int frameSize, int samplingRate,
			int attenuationDivider, int recordingNoiseThresholdDivider,
			int playbackLoudThresholdDivider, int playbackActivationWindow,
			int recordingMinimumNoiseTime)
	{
		mAttenuationDivider = attenuationDivider;
		mRecordingNoiseThresholdDivider = recordingNoiseThresholdDivider;
		mPlaybackLoudThresholdDivider = playbackLoudThresholdDivider;
		// Both windows are given as times and converted here to frame counts for this frame size
		// and sampling rate.
		mPlaybackActivationWindowFrames = AudioUtils.getFramesCount(
				playbackActivationWindow, frameSize, samplingRate);
		mRecordingMinimumNoiseFrames = AudioUtils.getFramesCount(
				recordingMinimumNoiseTime, frameSize, samplingRate);
		mRecordingFrame = new short[frameSize];
		mPlaybackFrame = new short[frameSize];
		mConfFrame = new short[frameSize];
		mConf = new PreallocatedAudioFramesEx(frameSize, 500);
		mRecordingHandler = new ChainedMediaDataHandler() {
			@Override
			public void handle(MediaData data) throws Exception {
				// Reads mRecordingFrame.length samples starting at the data offset, so each
				// recorded buffer must hold at least frameSize samples.
				ArrayUtils.convertByteArrayToShortArray(data.getByteData(),
						data.getOffset(), mRecordingFrame, 0,
						mRecordingFrame.length);
				// The gate runs before mixing, so conference audio never raises the recorded
				// maximum and is never attenuated.
				processRecording(mRecordingFrame);
				// mix in conference audio when there is some
				MediaData conf = mConf.getNext();
				if(conf != null) {
					ArrayUtils.convertByteArrayToShortArray(conf.getByteData(),
						conf.getOffset(), mConfFrame, 0,
						mConfFrame.length);
				}
				if(data != null && conf != null) {
					// The mix is written into mRecordingFrame itself.
					ArrayUtils.arraysMixer(mRecordingFrame, mConfFrame, mRecordingFrame);
				}
				// The result is written back into the same buffer, so the next handler receives
				// the gated and mixed frame in data.
				ArrayUtils.convertShortArrayToByteArray(mRecordingFrame, 0,
						data.getByteData(), data.getOffset(),
						mRecordingFrame.length);
				pass(data);
			}
		};

		mPlaybackHandler = new ChainedMediaDataHandler() {
			@Override
			public void handle(MediaData data) throws Exception {
				ArrayUtils.convertByteArrayToShortArray(data.getByteData(),
						data.getOffset(), mPlaybackFrame, 0,
						mPlaybackFrame.length);
				// Playback frames are only measured; data is passed on unchanged.
				processPlayback(mPlaybackFrame);
				pass(data);
			}
		};
	}

	public ChainedMediaDataHandler getRecordingHandler() {
		return mRecordingHandler;
	}

	public ChainedMediaDataHandler getPlaybackHandler() {
		return mPlaybackHandler;
	}

	/**
	 * Rises the noise count on quiet frames during loud playback. Example: maximum 4000, frame
	 * average 100, integer ratio 40; with a threshold divider of 10 the frame counts as noise and,
	 * once the count reaches mRecordingMinimumNoiseFrames, it is divided by mAttenuationDivider.
	 */
	private void processRecording(short[] frame) {
		short amplitude = ArrayUtils.arrayAbsAverage(frame);
		if (amplitude > mRecordingMaxAmplitude) {
			mRecordingMaxAmplitude = amplitude;
		}
		// Clamped after the maximum is updated, only to keep the division below from dividing by
		// zero.
		if (amplitude == 0) {
			amplitude = 1;
		}
		if (mLoudPlayback
				&& mRecordingMaxAmplitude
						/ amplitude > mRecordingNoiseThresholdDivider)
		{
			// With a minimum of 0 or 1 the first noise frame is already attenuated.
			if (++mRecordingNoiseFrameCount >= mRecordingMinimumNoiseFrames)
				ArrayUtils.arrayDivide(frame, mAttenuationDivider);
		} else {
			// any frame that is not noise during loud playback restarts the count
			mRecordingNoiseFrameCount = 0;
		}
	}

	/**
	 * Loud playback turns on when the integer ratio of maximum to frame average drops below the
	 * divider. Example: maximum 2000, average 800, ratio 2; with a divider of 3 playback becomes
	 * loud.
	 */
	private void processPlayback(short[] frame) {
		short amplitude = ArrayUtils.arrayAbsAverage(frame);
		if (amplitude > mPlaybackMaxAmplitude) {
			mPlaybackMaxAmplitude = amplitude;
		}
		if (amplitude == 0) {
			amplitude = 1;
		}
		if (!mLoudPlayback
				&& mPlaybackMaxAmplitude
						/ amplitude < mPlaybackLoudThresholdDivider) {
			mLoudPlayback = true;
		} else if (mLoudPlayback) {
			mPlaybackSilenceFrameCount++;
			if (mPlaybackSilenceFrameCount >= mPlaybackActivationWindowFrames) {
				mPlaybackSilenceFrameCount = 0;
				mLoudPlayback = false;
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object dataObj) {
		// dataObj must be a MediaData; anything else throws ClassCastException.
		mConf.setValue((MediaData)dataObj);
	}
}
