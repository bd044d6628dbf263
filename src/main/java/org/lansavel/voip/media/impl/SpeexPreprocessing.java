package org.lansavel.voip.media.impl;

import org.lansavel.util.MmxLog;

/**
 * Static bridge to the native Speex library. The native state is global, so there is one set per
 * process.
 */
public class SpeexPreprocessing {
	
	static {
		// Loads on the first use of this class. If the library is missing, that first use fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("speex-preprocessing");
	}
	
	/**
	 * On and off values for the boolean controls. Off is 2, not 0, so always map booleans through
	 * getSpeexOnOffValue.
	 */
	private static final int SPEEX_OFF = 2;
	private static final int SPEEX_ON = 1;
	
	/**
	 * Control ids passed to the native ctl call, which must match the Speex preprocessor
	 * numbering. Odd ids are getters and none are called here. The gaps, for example 32 and 34,
	 * are intentional.
	 */
	private static final int SPEEX_PREPROCESS_SET_DENOISE = 0; /**< Set preprocessor denoiser state */
	private static final int SPEEX_PREPROCESS_GET_DENOISE = 1; /**< Get preprocessor denoiser state */
	private static final int SPEEX_PREPROCESS_SET_AGC = 2; /**< Set preprocessor Automatic Gain Control state */
	private static final int SPEEX_PREPROCESS_GET_AGC = 3; /**< Get preprocessor Automatic Gain Control state */
	private static final int SPEEX_PREPROCESS_SET_VAD = 4; /**< Set preprocessor Voice Activity Detection state */
	private static final int SPEEX_PREPROCESS_GET_VAD = 5; /**< Get preprocessor Voice Activity Detection state */
	private static final int SPEEX_PREPROCESS_SET_AGC_LEVEL = 6; /**< Set preprocessor Automatic Gain Control level (float) */
	private static final int SPEEX_PREPROCESS_GET_AGC_LEVEL = 7; /**< Get preprocessor Automatic Gain Control level (float) */
	
	private static final int SPEEX_PREPROCESS_SET_DEREVERB = 8; /**< Set preprocessor Reverberation removal state */
	private static final int SPEEX_PREPROCESS_GET_DEREVERB = 9; /**< Get preprocessor Reverberation removal state */
	private static final int SPEEX_PREPROCESS_SET_DEREVERB_LEVEL = 10; /**< Set preprocessor Reverberation removal level */
	private static final int SPEEX_PREPROCESS_GET_DEREVERB_LEVEL = 11; /**< Get preprocessor Reverberation removal level */
	private static final int SPEEX_PREPROCESS_SET_DEREVERB_DECAY = 12; /**< Set preprocessor Reverberation decay level */
	private static final int SPEEX_PREPROCESS_GET_DEREVERB_DECAY = 13; /**< Get preprocessor Reverberation decay level */
	
	private static final int SPEEX_PREPROCESS_SET_PROB_START = 14; /**< Set probability required for the VAD to go from silence to voice */
	private static final int SPEEX_PREPROCESS_GET_PROB_START = 15; /**< Get probability required for the VAD to go from silence to voice */
	private static final int SPEEX_PREPROCESS_SET_PROB_CONTINUE = 16; /**< Set probability required for the VAD to stay in voice state (integer percent) */
	private static final int SPEEX_PREPROCESS_GET_PROB_CONTINUE = 17; /**< Get probability required for the VAD to stay in voice state (integer percent) */
	
	private static final int SPEEX_PREPROCESS_SET_NOISE_SUPPRESS = 18; /**< Set maximum attenuation of the noise in dB (negative number) */
	private static final int SPEEX_PREPROCESS_GET_NOISE_SUPPRESS = 19; /**< Get maximum attenuation of the noise in dB (negative number) */
	private static final int SPEEX_PREPROCESS_SET_ECHO_SUPPRESS = 20; /**< Set maximum attenuation of the residual echo in dB (negative number) */
	private static final int SPEEX_PREPROCESS_GET_ECHO_SUPPRESS = 21; /**< Get maximum attenuation of the residual echo in dB (negative number) */
	private static final int SPEEX_PREPROCESS_SET_ECHO_SUPPRESS_ACTIVE = 22; /**< Set maximum attenuation of the residual echo in dB when near end is active (negative number) */
	private static final int SPEEX_PREPROCESS_GET_ECHO_SUPPRESS_ACTIVE = 23; /**< Get maximum attenuation of the residual echo in dB when near end is active (negative number) */
	
	private static final int SPEEX_PREPROCESS_SET_ECHO_STATE = 24; /**< Set echo cancellation state (int) */
	private static final int SPEEX_PREPROCESS_GET_ECHO_STATE = 25; /**< Get echo cancellation state (int) */
	
	private static final int SPEEX_PREPROCESS_SET_AGC_INCREMENT = 26; /**< Set max gain increase in dB/second (int32) */
	private static final int SPEEX_PREPROCESS_GET_AGC_INCREMENT = 27; /**< Get max gain increase in dB/second (int32) */
	private static final int SPEEX_PREPROCESS_SET_AGC_DECREMENT = 28; /**< Set max gain decrease in dB/second (int32) */
	private static final int SPEEX_PREPROCESS_GET_AGC_DECREMENT = 29; /**< Get max gain decrease in dB/second (int32) */
	private static final int SPEEX_PREPROCESS_SET_AGC_MAX_GAIN = 30; /**< Set maximum gain in dB (int32) */
	private static final int SPEEX_PREPROCESS_GET_AGC_MAX_GAIN = 31; /**< Get maximum gain in dB (int32) */
	
	private static final int SPEEX_PREPROCESS_GET_AGC_LOUDNESS = 33; /**< Get RMS signal level of the current frame in dB */
	
	private static final int SPEEX_PREPROCESS_GET_AGC_GAIN = 35; /**< Get current gain in dB (int32) */
	
	private static final int SPEEX_PREPROCESS_GET_PSD_SIZE = 37; /**< Get size of the power spectrum (int32) */
	
	private static final int SPEEX_PREPROCESS_GET_PSD = 39; /**< Get power spectrum of current frame in Bark scale (array of int32_t) */
	
	private static final int SPEEX_PREPROCESS_GET_NOISE_PSD_SIZE = 41; /**< Get size of the noise power spectrum (int32) */
	
	private static final int SPEEX_PREPROCESS_GET_NOISE_PSD = 43; /**< Get current noise power spectrum in Bark scale (array of int32_t) */
	
	private static final int SPEEX_PREPROCESS_GET_PROB = 45; /**< Get probability [0-100)% that current frame contains speech (int32) */
	
	private static final int SPEEX_PREPROCESS_SET_AGC_TARGET = 46; /**< Set preprocessor Automatic Gain Control level (int32) */
	private static final int SPEEX_PREPROCESS_GET_AGC_TARGET = 47; /**< Get preprocessor Automatic Gain Control level (int32) */
	
	/**
	 * The frame size is in samples, not bytes.
	 */
	private static native void nativeInit(int frameSizeInSamples, int sampleRate, int echoCancellerFilterLength);
	
	private static native void nativeDestroy();
	
	private native static void nativeSpeexEchoCancellation(byte[] recodedFrame, int recordedFrameOffset,
			byte[] playbackFrame, int playbackFrameOffset, byte[] output, int outputOffset);
	
	// ctl
	
	private native static void nativeSpeexPreprocessCtl(int id, int value);
	
	private native static void nativeSpeexPreprocessSetEchoState(boolean set);
	
	private native static void nativeSetPreEchoCancellerGainReduction(int shift);
	
	private native static void nativeSpeexPreprocessRun(byte[] micFrame, int offset);
	
	/**
	 * Must run before any preprocess, echoCancellation or ctl call.
	 */
	public static void initNativeLayer(int frameSizeInSamples, int sampleRate, int echoCancellerFilterLength) {
		MmxLog.d("SpeexPreprocessing: initNativeLayer: " + frameSizeInSamples + " " + sampleRate + " "
				+ echoCancellerFilterLength);
		
		nativeInit(frameSizeInSamples, sampleRate, echoCancellerFilterLength);
	}
	
	/**
	 * Takes no class lock, so it must only be called once the processing threads have stopped.
	 */
	public static void destroyNativeLayer() {
		MmxLog.d("SpeexPreprocessing: destroyNativeLayer: ");
		
		nativeDestroy();
	}
	
	/**
	 * Synchronized on the class, so preprocess and echoCancellation never enter the native layer
	 * at the same time, even from the record and playback threads.
	 */
	public synchronized static void preprocess(byte[] micFrame, int offset) {
		
		nativeSpeexPreprocessRun(micFrame, offset);
	}
	
	/**
	 * Writes into output at outputOffset. The recorded and playback buffers are passed separately
	 * from the output.
	 */
	public synchronized static void echoCancellation(byte[] recordedFrame, int recordedFrameOffset,
			byte[] playbackFrame, int playbackFrameOffset, byte[] output,
			int outputOffset) {
		
		nativeSpeexEchoCancellation(recordedFrame, recordedFrameOffset, playbackFrame, playbackFrameOffset, output,
				outputOffset);
	}
	
	// "ctl", speex settings
	
	public static void setEchoState(boolean set) {
		// Echo state is set by its own native call, not through the ctl ids.
		MmxLog.d("SpeexPreprocessing: setEchoState: " + set);
		
		nativeSpeexPreprocessSetEchoState(set);
	}
	
	/**
	 * Unlike preprocess and echoCancellation, these setters do not take the class lock.
	 */
	public static void setVoiceActivityDetection(boolean set) {
		nativeSpeexPreprocessCtl(SPEEX_PREPROCESS_SET_VAD, getSpeexOnOffValue(set));
	}
	
	public static void setDenoise(boolean denoise) {
		nativeSpeexPreprocessCtl(SPEEX_PREPROCESS_SET_DENOISE, getSpeexOnOffValue(denoise));
	}
	
	/**
	 * The value is passed to the native layer unchecked.
	 */
	public static void setNoiseSuppress(int db) {
		nativeSpeexPreprocessCtl(SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, db);
	}
	
	public static void setEchoSuppress(int db) {
		nativeSpeexPreprocessCtl(SPEEX_PREPROCESS_SET_ECHO_SUPPRESS, db);
	}
	
	public static void setEchoSuppressActive(int db) {
		nativeSpeexPreprocessCtl(SPEEX_PREPROCESS_SET_ECHO_SUPPRESS_ACTIVE, db);
	}
	
	/**
	 * The shift count is passed to the native layer unchanged.
	 */
	public static void setPreEchoCancellerGainReduction(int shift) {
		nativeSetPreEchoCancellerGainReduction(shift);
	}
	
	/**
	 * Maps true to SPEEX_ON and false to SPEEX_OFF.
	 */
	private static int getSpeexOnOffValue(boolean setOn) {
		return setOn ? SPEEX_ON : SPEEX_OFF;
	}
	
}
