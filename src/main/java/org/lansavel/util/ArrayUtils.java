package org.lansavel.util;

/**
 * Conversions and arithmetic on 16-bit audio frames. Bytes are little-endian, as AudioRecord
 * and AudioTrack use them.
 */
public class ArrayUtils {

	/**
	 * Reads count samples from src at srcOffset (in bytes) into dst at dstOffset (in shorts).
	 */
	public static void convertByteArrayToShortArray(byte[] src, int srcOffset, short[] dst,
			int dstOffset, int count) {
		for (int i = 0; i < count; i++) {
			int b = srcOffset + 2 * i;
			dst[dstOffset + i] = (short) ((src[b] & 0xff) | (src[b + 1] << 8));
		}
	}

	/**
	 * Writes count samples from src at srcOffset (in shorts) into dst at dstOffset (in bytes).
	 */
	public static void convertShortArrayToByteArray(short[] src, int srcOffset, byte[] dst,
			int dstOffset, int count) {
		for (int i = 0; i < count; i++) {
			short s = src[srcOffset + i];
			int b = dstOffset + 2 * i;
			dst[b] = (byte) s;
			dst[b + 1] = (byte) (s >> 8);
		}
	}

	/**
	 * Adds a and b sample by sample into result, clipped to the 16-bit range. result may be a or
	 * b.
	 */
	public static void arraysMixer(short[] a, short[] b, short[] result) {
		int n = Math.min(result.length, Math.min(a.length, b.length));
		for (int i = 0; i < n; i++) {
			int sum = a[i] + b[i];
			result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
		}
	}

	/**
	 * The average of the absolute sample values; 0 for an empty frame.
	 */
	public static short arrayAbsAverage(short[] frame) {
		if (frame.length == 0) {
			return 0;
		}
		long sum = 0;
		for (short s : frame) {
			sum += Math.abs((int) s);
		}
		return (short) Math.min(Short.MAX_VALUE, sum / frame.length);
	}

	/**
	 * Divides every sample by divider, in place.
	 */
	public static void arrayDivide(short[] frame, int divider) {
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (short) (frame[i] / divider);
		}
	}
}
