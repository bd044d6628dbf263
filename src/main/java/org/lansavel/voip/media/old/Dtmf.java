package org.lansavel.voip.media.old;

/**
 * DTMF digits as RTP telephone events (RFC 4733).
 */
public class Dtmf {

	/** The volume of the events, in -dBm0. */
	private static final int VOLUME = 10;

	/**
	 * The event code of a digit: 0-9, * 10, # 11, A-D 12-15; -1 for anything else.
	 */
	private static int eventOf(char digit) {
		if (digit >= '0' && digit <= '9') {
			return digit - '0';
		}
		switch (Character.toUpperCase(digit)) {
		case '*':
			return 10;
		case '#':
			return 11;
		case 'A':
		case 'B':
		case 'C':
		case 'D':
			return 12 + Character.toUpperCase(digit) - 'A';
		default:
			return -1;
		}
	}

	/**
	 * Writes the 4-byte event of digit into buffer at offset: event, end flag and volume, and the
	 * duration in timestamp units.
	 */
	public static void buildDtmfPayload(byte[] buffer, int offset, char digit, int duration, boolean isEnd) {
		buffer[offset] = (byte) eventOf(digit);
		buffer[offset + 1] = (byte) ((isEnd ? 0x80 : 0) | VOLUME);
		buffer[offset + 2] = (byte) (duration >> 8);
		buffer[offset + 3] = (byte) duration;
	}
}
