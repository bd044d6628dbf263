/*
 * Converts 16-bit linear PCM samples to one-byte G.711 codes and back in both laws; the array
 * forms just loop the single-sample forms, and nothing keeps state.
 */
package org.lansavel.voip.media.codec;

/**
 * ITU-T G.711 companding: A-law and µ-law, one byte a 16-bit linear sample.
 */
public class G711 {

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;
	/** The upper ends of the A-law segments, in 13-bit magnitude. */
	private static final int[] SEG_AEND = { 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff };

	public static byte linear2ulaw(short sample) {
		int sign = sample < 0 ? 0x80 : 0;
		// Clipping keeps pcm within 15 bits after the bias: 32635 + 132 = 32767.
		int pcm = Math.min(Math.abs((int) sample), CLIP) + BIAS;
		int exponent = 7;
		// Exponent counts the highest set bit down from bit 14: sample 1000 gives pcm 1132,
		// exponent 3, mantissa 1, code 0xCE.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	public static short ulaw2linear(byte code) {
		int u = ~code & 0xff;
		int exponent = (u >> 4) & 0x07;
		int mantissa = u & 0x0f;
		// Code 0xCE decodes to ((1 << 3) + 132) << 3, less 132, which is 988.
		int magnitude = ((mantissa << 3) + BIAS) << exponent;
		return (short) ((u & 0x80) != 0 ? BIAS - magnitude : magnitude - BIAS);
	}

	public static byte linear2alaw(short sample) {
		// Negatives become one's-complement magnitudes; mask 0xd5 also sets the sign bit for
		// positives.
		int pcm = sample >> 3;
		int mask;
		if (pcm >= 0) {
			mask = 0xd5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int segment = 0;
		while (segment < 8 && pcm > SEG_AEND[segment]) {
			segment++;
		}
		if (segment >= 8) {
			return (byte) (0x7f ^ mask);
		}
		// Sample 1000 gives pcm 125, segment 2, mantissa 15, code 0xFA; past 0xfff the largest
		// code is used.
		int mantissa = segment < 2 ? (pcm >> 1) & 0x0f : (pcm >> segment) & 0x0f;
		return (byte) (((segment << 4) | mantissa) ^ mask);
	}

	public static short alaw2linear(byte code) {
		int a = (code ^ 0x55) & 0xff;
		int exponent = (a >> 4) & 0x07;
		int mantissa = a & 0x0f;
		// Code 0xFA decodes to ((15 << 4) + 0x108) << 1, which is 1008.
		int magnitude = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
		return (short) ((a & 0x80) != 0 ? magnitude : -magnitude);
	}

	/** Encodes count samples of src from srcOffset into dst from 0. */
	public static void linear2ulaw(short[] src, int srcOffset, byte[] dst, int count) {
		// dst is written from index 0 whatever srcOffset is.
		for (int i = 0; i < count; i++) {
			dst[i] = linear2ulaw(src[srcOffset + i]);
		}
	}

	public static void linear2alaw(short[] src, int srcOffset, byte[] dst, int count) {
		for (int i = 0; i < count; i++) {
			dst[i] = linear2alaw(src[srcOffset + i]);
		}
	}

	/** Decodes count bytes of src from srcOffset into dst from dstOffset. */
	public static void ulaw2linear(byte[] src, int srcOffset, short[] dst, int dstOffset, int count) {
		for (int i = 0; i < count; i++) {
			dst[dstOffset + i] = ulaw2linear(src[srcOffset + i]);
		}
	}

	public static void alaw2linear(byte[] src, int srcOffset, short[] dst, int dstOffset, int count) {
		for (int i = 0; i < count; i++) {
			dst[dstOffset + i] = alaw2linear(src[srcOffset + i]);
		}
	}
}
