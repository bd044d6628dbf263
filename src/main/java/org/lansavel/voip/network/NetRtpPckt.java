package org.lansavel.voip.network;

import java.util.Random;

/**
 * An RTP packet (RFC 3550) laid over a buffer: the 12-byte header (version 2, a random SSRC)
 * followed by the payload. length is the packet's length in the buffer.
 */
public class NetRtpPckt {

	private static final int HEADER_LENGTH = 12;
	private static final Random RANDOM = new Random();

	private final byte[] mPacket;
	private int mLength;

	/**
	 * Writes a new header into buffer (which has room for at least the header); length counts
	 * what is already there, 0 for an empty packet.
	 */
	public NetRtpPckt(byte[] buffer, int length) {
		mPacket = buffer;
		mLength = length;
		mPacket[0] = (byte) 0x80;
		mPacket[1] = 0;
		setSscr(RANDOM.nextInt());
	}

	public byte[] getPacket() {
		return mPacket;
	}

	public int getLength() {
		return mLength;
	}

	public void setLength(int length) {
		mLength = length;
	}

	/** 12 bytes, plus the CSRC list and the header extension when present. */
	public int getHeaderLength() {
		int length = HEADER_LENGTH + 4 * (mPacket[0] & 0x0f);
		if ((mPacket[0] & 0x10) != 0 && mLength >= length + 4) {
			length += 4 + 4 * (((mPacket[length + 2] & 0xff) << 8) | (mPacket[length + 3] & 0xff));
		}
		return length;
	}

	public int getPayloadLength() {
		int padding = (mPacket[0] & 0x20) != 0 && mLength > 0 ? mPacket[mLength - 1] & 0xff : 0;
		return Math.max(0, mLength - getHeaderLength() - padding);
	}

	public void setPayloadLength(int length) {
		mLength = getHeaderLength() + length;
	}

	/**
	 * Copies length bytes of payload into the packet, after the header.
	 */
	public void setPayload(byte[] payload, int length) {
		System.arraycopy(payload, 0, mPacket, getHeaderLength(), length);
		setPayloadLength(length);
	}

	public int getPayloadType() {
		return mPacket[1] & 0x7f;
	}

	public void setPayloadType(int payloadType) {
		mPacket[1] = (byte) ((mPacket[1] & 0x80) | (payloadType & 0x7f));
	}

	public boolean hasMarker() {
		return (mPacket[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		mPacket[1] = (byte) (marker ? mPacket[1] | 0x80 : mPacket[1] & 0x7f);
	}

	public int getSequenceNumber() {
		return ((mPacket[2] & 0xff) << 8) | (mPacket[3] & 0xff);
	}

	public void setSequenceNumber(int sequence) {
		mPacket[2] = (byte) (sequence >> 8);
		mPacket[3] = (byte) sequence;
	}

	public long getTimestamp() {
		return getInt(4) & 0xffffffffL;
	}

	public void setTimestamp(int timestamp) {
		setInt(4, timestamp);
	}

	public int getSscr() {
		return getInt(8);
	}

	public void setSscr(int ssrc) {
		setInt(8, ssrc);
	}

	private int getInt(int offset) {
		return ((mPacket[offset] & 0xff) << 24) | ((mPacket[offset + 1] & 0xff) << 16)
				| ((mPacket[offset + 2] & 0xff) << 8) | (mPacket[offset + 3] & 0xff);
	}

	private void setInt(int offset, int value) {
		mPacket[offset] = (byte) (value >> 24);
		mPacket[offset + 1] = (byte) (value >> 16);
		mPacket[offset + 2] = (byte) (value >> 8);
		mPacket[offset + 3] = (byte) value;
	}
}
