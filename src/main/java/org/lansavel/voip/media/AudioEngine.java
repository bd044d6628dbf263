/*
 * Runs the audio side of a call as two handler chains. Incoming media passes through the decoding
 * handler and a frame size adapter into a playback jitter buffer. A reader thread drains that
 * buffer into the speaker, or into a sleep handler while ringing, then through the noise gate into
 * an echo reference queue. Outgoing audio is read by a thread from a proxied source (ringback or
 * microphone) into a recording queue. A second thread passes it through optional Speex stages into
 * the encoder and on to mNextHandler. setCodec and setNextHandler must precede start, because
 * setup reads the frame format and the next handler when it builds the chains.
 */
package org.lansavel.voip.media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observer;

import android.os.Process;

import org.lansavel.util.AudioUtils;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.config.AudioConfiguration;
import org.lansavel.voip.media.impl.AdaptiveNoiseGate;
import org.lansavel.voip.media.impl.AudioEngineComponent;
import org.lansavel.voip.media.impl.AudioPlaybackHandler;
import org.lansavel.voip.media.impl.AudioRecordingSource;
import org.lansavel.voip.media.impl.IMediaDataSource;
import org.lansavel.voip.media.impl.JitterBuffer;
import org.lansavel.voip.media.impl.LoggingMediaDataHandler;
import org.lansavel.voip.media.impl.MediaDataSourceProxy;
import org.lansavel.voip.media.impl.MediaFrameSizeAdapter;
import org.lansavel.voip.media.impl.ProxyChainedMediaDataHandler;
import org.lansavel.voip.media.impl.RingbackSource;
import org.lansavel.voip.media.impl.SleepMediaDataHandler;
import org.lansavel.voip.media.impl.SpeexAudioPreprocessorHandler;
import org.lansavel.voip.media.impl.SpeexEchoCancellingHandler;
import org.lansavel.voip.media.impl.SpeexPreprocessing;
import org.lansavel.voip.media.impl.ThreadedMediaDataProvider;

/**
 * Audio player/recorder.
 * 
 */
public class AudioEngine extends MediaDataProvider implements IMediaDataHandler {
	public static final int NARROWBAND_SAMPLING_RATE = 8000;
	public static final int WIDEBAND_SAMPLING_RATE = 16000;

	private static final boolean USE_AUDIO_LOG = false;

	/**
	 * Both proxies keep their identity for the engine's lifetime, so setCodec swaps only the codec
	 * handler inside them while the chain links built in setup stay valid.
	 */
	private ProxyChainedMediaDataHandler mEncodingHandler = new ProxyChainedMediaDataHandler();
	private ProxyChainedMediaDataHandler mDecodingHandler = new ProxyChainedMediaDataHandler();

	/**
	 * Bytes per frame; every sample count is derived as mFrameSize / 2, so 320 bytes means 160
	 * samples, which is 20 ms at NARROWBAND_SAMPLING_RATE.
	 */
	private int mFrameSize = 0;
	private int mSampleRate = 0;

	private boolean mStarted = false;
	private boolean mMicrophoneMute = false;
	private boolean mMediaOnHold = false;
	/**
	 * While true, ringback feeds the outgoing chain and the speaker is replaced by a sleep
	 * handler; switchToInCallMode clears it.
	 */
	private boolean mIncomingMode = false;

	private ProxyChainedMediaDataHandler mAudioPlaybackProxy;
	private RingbackSource mRingbackSource;
	private AudioPlaybackHandler mAudioPlaybackHandler;
	private AudioRecordingSource mAudioRecordingSource;
	private AdaptiveNoiseGate mAdaptiveNoiseGate;

	private MediaDataSourceProxy mOutgoingSourceProxy;
	private ThreadedMediaDataProvider mRecordingProvider;

	private JitterBuffer mEchoCancellerPlaybackQueue;

	/**
	 * Kept in the order components are started and stopped; null entries are allowed and skipped.
	 */
	private ArrayList<AudioEngineComponent> mComponents;

	public AudioEngine(boolean incomingMode) {
		mIncomingMode = incomingMode;
	}

	public void start() throws Exception {
		MmxLog.d("AudioEngine: start: 1");
		if (mStarted) {
			throw new IllegalStateException("Already started!");
		}

		// The native layer gets samples per frame, not bytes, so this must run after setCodec has
		// set mFrameSize.
		SpeexPreprocessing.initNativeLayer(mFrameSize / 2, mSampleRate, AudioConfiguration.get()
				.getEchoCancellerTailLength());

		SpeexPreprocessing.setDenoise(true);
		SpeexPreprocessing.setNoiseSuppress(-25);
		SpeexPreprocessing.setVoiceActivityDetection(true);
		SpeexPreprocessing.setEchoState(true);

		SpeexPreprocessing.setEchoSuppress(-80);
		SpeexPreprocessing.setEchoSuppressActive(-40);

		MmxLog.d("AudioEngine: start: 2");
		mAdaptiveNoiseGate = new AdaptiveNoiseGate(mFrameSize / 2, mSampleRate, 30, 10, 5, 1000, 80);

		mComponents = new ArrayList<AudioEngineComponent>();
		MmxLog.d("AudioEngine: start: 3");
		setupIncomingStream();
		setupOutgoingStream();
		startComponents();

		// This is set only after every component has started. If a start throws, the components
		// already started are stopped, and the engine stays "not started".
		mStarted = true;
	}

	public void stop() {
		MmxLog.d("AudioEngine: stop: ");
		if (!mStarted) {
			throw new IllegalStateException("Not started!");
		}

		// Stops components in the same order they were started; the list is dropped so the next
		// start builds a fresh pipeline.
		stopComponents();
		mComponents = null;
		mStarted = false;
	}

	public void hold() throws Exception {
		// The flag is kept so that a restart reapplies it to the new recording source in
		// setupOutgoingStream.
		mMediaOnHold = true;
		mAudioRecordingSource.setMediaOnHold(true);
	}

	public boolean unHold() throws Exception {
		mMediaOnHold = false;
		mAudioRecordingSource.setMediaOnHold(false);
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * The first call only records the format. A later call restarts a started engine only if the
	 * frame size or sample rate changes. codec must not be null.
	 */
	public void setCodec(ICodec codec, int frameSize, int sampleRate) throws Exception {
		MmxLog.d("AudioEngine: setCodec: " + (codec != null ? codec.getClass().getName() : null) + " "
				+ frameSize);

		// A first call finds mFrameSize 0 and only stores the format; with 320 bytes at 8000 Hz
		// running, a call with 640 at 16000 stops, stores, then starts again.
		boolean restart = mStarted && (mFrameSize != 0 && mSampleRate != 0)
				&& (mFrameSize != frameSize || mSampleRate != sampleRate);

		if (restart)
			stop();

		mFrameSize = frameSize;
		mSampleRate = sampleRate;

		// Swapped after the stop so a restart builds its chains around the new codec handlers.
		mEncodingHandler.set(codec.getEncodingHandler());
		mDecodingHandler.set(codec.getDecodingHandler());

		if (restart)
			start();
	}

	/**
	 * Entry point for received media, which enters the incoming chain at the decoder.
	 */
	public void handle(MediaData data) throws Exception {
		mDecodingHandler.handle(data);
	}

	public boolean toggleMicrophoneMute() {
		if (mAudioRecordingSource == null)
			throw new IllegalStateException("Called before start()!");

		// The state outlives a restart, because setupOutgoingStream applies it to each new
		// recording source.
		mMicrophoneMute = !mMicrophoneMute;

		mAudioRecordingSource.setMicrophoneMute(mMicrophoneMute);

		return mMicrophoneMute;
	}

	public void toggleSpeaker(boolean mode) {
		if (mAudioRecordingSource != null)
			mAudioRecordingSource.setSpeakerMode(mode);
	}

	public void switchToInCallMode() throws Exception {
		MmxLog.d("AudioEngine: switchToInCallMode:");
		if (!mIncomingMode)
			throw new IllegalStateException("Not in incoming mode!");

		// On this device line the engine is rebuilt instead: clearing the flag first makes setup
		// choose the microphone, the real playback handler and no priority recording thread.
		if (DeviceDetector.getDeviceType() == DeviceDetector.DeviceType.SAMSUNG_GALAXY_S_LINE) {
			mIncomingMode = false;

			stop();
			start();

			return;
		}

		// The microphone is started before the proxy points at it, and ringback is stopped only
		// after the switch, so the recording thread always has a running source.
		mAudioRecordingSource.start();
		mComponents.add(mAudioRecordingSource);

		mOutgoingSourceProxy.setSource(mAudioRecordingSource);

		// Removed from the list so the next stop() does not stop it a second time.
		mComponents.remove(mRingbackSource);
		mRingbackSource.stop();

		mAudioPlaybackHandler.start();
		// Added to the list only now, because setup left it out while in incoming mode, and stop()
		// must reach it.
		mComponents.add(mAudioPlaybackHandler);
		mAudioPlaybackProxy.set(mAudioPlaybackHandler);

		mIncomingMode = false;
	}

	private void setupIncomingStream() {
		// "Incoming stream" works:
		// RTP STREAM -> mDecodingHandler -> frameSizeAdapter -> playback;
		// playbackQueueReader -> mAudioPlaybackProxy (mAudioPlaybackHandler, or a
		// sleep handler while in incoming mode) -> noise gate ->
		// mEchoCancellerPlaybackQueue

		MmxLog.d("AudioEngine: setupIncomingStream: 1");
		MediaFrameSizeAdapter frameSizeAdapter = new MediaFrameSizeAdapter(mFrameSize);
		mDecodingHandler.setNextHandler(frameSizeAdapter);

		// The silence frame of mFrameSize zero bytes is handed to the buffer together with the
		// frame time derived from samples per frame.
		JitterBuffer playback = new JitterBuffer(JitterBuffer.getAdaptiveJitterBufferConfig(),
				AudioUtils.getFrameTime(mFrameSize / 2, mSampleRate), false,
				MediaData.newSilenceMediaData(mFrameSize));
		playback.setName("playback");

		frameSizeAdapter.setNextHandler(playback);

		// TODO Throttling?

		MmxLog.d("AudioEngine: setupIncomingStream: 2");
		ThreadedMediaDataProvider playbackQueueReader = new ThreadedMediaDataProvider(playback,
				"PlaybackQueueReader");
		playbackQueueReader.setPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		mAudioPlaybackProxy = new ProxyChainedMediaDataHandler();
		playbackQueueReader.setNextHandler(mAudioPlaybackProxy);

		mAudioPlaybackHandler = new AudioPlaybackHandler(mSampleRate);

		LoggingMediaDataHandler playbackLog = null;

		MmxLog.d("AudioEngine: setupIncomingStream: 3");
		// The sleep handler waits one frame time per frame, so while ringing the queue is still
		// drained at call pace and the noise gate and echo queue still receive data.
		if (mIncomingMode)
			mAudioPlaybackProxy.set(new SleepMediaDataHandler(AudioUtils.getFrameTime(mFrameSize / 2, mSampleRate)));
		else
			mAudioPlaybackProxy.set(mAudioPlaybackHandler);

		mAudioPlaybackProxy.setNextHandler(mAdaptiveNoiseGate.getPlaybackHandler());

		JitterBuffer.JitterBufferConfig echoCancellerPlaybackQueueConfig = JitterBuffer.getQueueConfig();
		// The echo reference delay bounds come from configuration, unlike the fixed bounds of the
		// recording queue.
		echoCancellerPlaybackQueueConfig.mMinLatencyStart = AudioConfiguration.get()
				.getEchoCancellerPlaybackDelayMin();
		echoCancellerPlaybackQueueConfig.mMaxLatencyStart = AudioConfiguration.get()
				.getEchoCancellerPlaybackDelayMax();

		mEchoCancellerPlaybackQueue = new JitterBuffer(echoCancellerPlaybackQueueConfig,
				AudioUtils.getFrameTime(mFrameSize / 2, mSampleRate), false, null);
		mEchoCancellerPlaybackQueue.setName("echo_playback");

		MmxLog.d("AudioEngine: setupIncomingStream: 4");
		// Frames reach the echo reference queue only after the playback side of the noise gate.
		mAdaptiveNoiseGate.getPlaybackHandler().setNextHandler(mEchoCancellerPlaybackQueue);

		mComponents.add(playback);
		mComponents.add(playbackQueueReader);
		// In incoming mode the playback handler is not running yet; switchToInCallMode starts it
		// and adds it.
		if (!mIncomingMode)
			mComponents.add(mAudioPlaybackHandler);
		mComponents.add(mEchoCancellerPlaybackQueue);
		// Always null here; startComponents and stopComponents skip null entries.
		mComponents.add(playbackLog);
	}

	private void setupOutgoingStream() throws IOException {
		// "Outgoing stream" works:
		// mRecordingProvider (reads mOutgoingSourceProxy: m[Ring|AudioRecording]Source)
		// -> recordingQueue; recordingQueueReader -> [echo canceller ->
		// preprocessor -> noise gate] -> mEncodingHandler -> mNextHandler

		MmxLog.d("AudioEngine: setupOutgoingStream: 1");
		mRingbackSource = new RingbackSource(mSampleRate, mFrameSize);

		// Raised priority is chosen only for this device line and only while ringing.
		boolean priorityRecordingThread = (DeviceDetector.getDeviceType() == DeviceDetector.DeviceType.SAMSUNG_GALAXY_S_LINE)
				&& mIncomingMode;

		mAudioRecordingSource = new AudioRecordingSource(mSampleRate, mFrameSize, priorityRecordingThread);

		// Reapplying the saved states makes mute and hold survive a restart.
		mAudioRecordingSource.setMicrophoneMute(mMicrophoneMute);
		mAudioRecordingSource.setMediaOnHold(mMediaOnHold);

		IMediaDataSource initialRecordingSource = null;

		MmxLog.d("AudioEngine: setupOutgoingStream: 2");
		if (mIncomingMode) {
			initialRecordingSource = mRingbackSource;
		} else {
			initialRecordingSource = mAudioRecordingSource;
		}

		mOutgoingSourceProxy = new MediaDataSourceProxy(initialRecordingSource);
		mRecordingProvider = new ThreadedMediaDataProvider(mOutgoingSourceProxy, "RecordingProvider");

		LoggingMediaDataHandler recordingLog = null;

		// TODO Throttling?

		JitterBuffer.JitterBufferConfig recordingQueueConfig = JitterBuffer.getQueueConfig();
		recordingQueueConfig.mMinLatencyStart = 0;
		// The recording queue may begin delivering with no buffered latency, up to 400 in the
		// units JitterBuffer uses.
		recordingQueueConfig.mMaxLatencyStart = 400;

		JitterBuffer recordingQueue = new JitterBuffer(recordingQueueConfig,
				AudioUtils.getFrameTime(mFrameSize / 2, mSampleRate), true, null);
		recordingQueue.setName("recording");

		MmxLog.d("AudioEngine: setupOutgoingStream: 3");
		mRecordingProvider.setNextHandler(recordingQueue);

		ThreadedMediaDataProvider recordingQueueReader = new ThreadedMediaDataProvider(
				recordingQueue, "RecordingQueueReader");

		SpeexEchoCancellingHandler echoCanceller = null;
		SpeexAudioPreprocessorHandler audioPreprocessor = null;
		LoggingMediaDataHandler speexOutputLog = null;

		boolean speexSupported = AudioConfiguration.get().isSpeexSupported();

		// Without Speex, recorded frames go straight to the encoder, skipping echo cancellation,
		// preprocessing and the recording side of the noise gate.
		if (!speexSupported) {

			// FIXME Как в MMX: передавать в другом потоке (речь не идёт о MDL)
			recordingQueueReader.setNextHandler(mEncodingHandler);
		} else {
			// The canceller is given the echo playback queue, which the playback side fills after
			// the noise gate, so both directions share that queue.
			echoCanceller = new SpeexEchoCancellingHandler(mEchoCancellerPlaybackQueue);
			recordingQueueReader.setNextHandler(echoCanceller);
			audioPreprocessor = new SpeexAudioPreprocessorHandler();
			echoCanceller.setNextHandler(audioPreprocessor);
			audioPreprocessor.setNextHandler(mAdaptiveNoiseGate.getRecordingHandler());
			mAdaptiveNoiseGate.getRecordingHandler().setNextHandler(mEncodingHandler);
		}

		MmxLog.d("AudioEngine: setupOutgoingStream: 4");
		// This reads mNextHandler once; calling setNextHandler on the engine after start does not
		// reach the encoder.
		mEncodingHandler.setNextHandler(mNextHandler);

		mComponents.add(mRecordingProvider);
		// Only the source in use is registered; the other one is started and added later by
		// switchToInCallMode if needed.
		mComponents.add(mIncomingMode ? mRingbackSource : mAudioRecordingSource);
		mComponents.add(recordingLog);
		mComponents.add(recordingQueueReader);
		mComponents.add(recordingQueue);
		if (speexSupported) {
			mComponents.add(echoCanceller);
			mComponents.add(audioPreprocessor);
			mComponents.add(speexOutputLog);
		}
	}

	private void startComponents() throws Exception {
		int started = 0;
		try {
			for (AudioEngineComponent c : mComponents) {
				if (c != null)
					c.start();
				started++;
			}
		} catch (Exception e) {
			// The components already started are stopped, so a failed start holds nothing.
			for (int i = 0; i < started; i++) {
				if (mComponents.get(i) != null)
					mComponents.get(i).stop();
			}
			throw e;
		}
	}

	private void stopComponents() {
		for (AudioEngineComponent c : mComponents) {
			if (c != null)
				c.stop(); // TODO Попробовать в параллельном потоке, или таймаут
		}
	}

	public void adjustAudioLevel(boolean direction) {
		// Uses the handler created by the latest start, so it must follow start.
		mAudioPlaybackHandler.adjustAudioLevel(direction);
	}

	public boolean isIncomingMode() {
		return mIncomingMode;
	}

	/**
	 * Отпустить микрофон от цепочки кодирования.
	 */
	protected void releaseMic() {
		mAudioRecordingSource.stop();
	}

	protected AudioRecordingSource getAudioRecordingSource() {
		return mAudioRecordingSource;
	}

	protected AdaptiveNoiseGate getAdaptiveNoiseGate() {
		return mAdaptiveNoiseGate;
	}

	/**
	 * Кидает нотификацию при получении очередного пакета из эфира.
	 * 
	 * @param src
	 */
	protected void registerForIncomingRtp(Observer src) {
		// Observers attach to the playback handler of the current pipeline; a restart creates a
		// new handler, so registrations must be repeated after it.
		mAudioPlaybackHandler.addObserver(src);
	}

	protected JitterBuffer getEchoCanceller() {
		return mEchoCancellerPlaybackQueue;
	}

	protected void registerForEchoCanceller(Observer src) {
		// The same applies here: each start creates a new echo playback queue.
		mEchoCancellerPlaybackQueue.addObserver(src);
	}

	protected void unregisterForIncomingRtp() {
		mAudioPlaybackHandler.removeObservers();
		mEchoCancellerPlaybackQueue.removeObservers();
	}
}
