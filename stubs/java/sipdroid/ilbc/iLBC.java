/*
 * Stand-in for the native iLBC codec that iLBCCodec was written against; no package serves iLBC
 * here. It keeps the frame sizes of iLBC (20 ms: 160 samples in 38 bytes; 30 ms: 240 samples in
 * 50 bytes) but carries no speech: frames encode to zeros and decode to silence.
 */
package sipdroid.ilbc;

import java.util.Arrays;

public class iLBC {

	private int mSamples = 160;
	private int mBytes = 38;

	/** 20 ms frames. */
	public void init() {
		init(20);
	}

	/** Frames of mode ms, 20 or 30. */
	public void init(int mode) {
		mSamples = mode == 30 ? 240 : 160;
		mBytes = mode == 30 ? 50 : 38;
	}

	/** Decodes one frame of length bytes; returns the samples written. */
	public int decode(byte[] in, short[] out, int length) {
		Arrays.fill(out, 0, mSamples, (short) 0);
		return mSamples;
	}

	/** Encodes length samples from offset; returns the bytes written. */
	public int encode(short[] in, int offset, byte[] out, int length) {
		Arrays.fill(out, 0, mBytes, (byte) 0);
		return mBytes;
	}
}
