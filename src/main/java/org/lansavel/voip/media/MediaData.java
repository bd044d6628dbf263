/*
 * Carries one packet of media as either a byte or a short array, with an offset, a length, a
 * sequence number and a conference flag. Each array setter clears the other array, so a packet set
 * that way holds only one kind of data. clone copies the arrays themselves, so a copy can be
 * changed without touching the original packet.
 */
package org.lansavel.voip.media;

import java.util.Arrays;

import org.lansavel.util.CloneableObject;

/**
 * Посылка с данными.
 * 
 */
public class MediaData implements CloneableObject {

	/**
	 * The array is kept by reference, so later writes to it show through this packet.
	 */
	public MediaData(byte[] data, int offset, int length) {
		mByteData = data;
		mOffset = offset;
		mLength = length;
	}

	public MediaData(short[] data, int offset, int length) {
		mShortData = data;
		mOffset = offset;
		mLength = length;
	}
	
	public byte[] getByteData() {
		return mByteData;
	}

	public short[] getShortData() {
		return mShortData;
	}

	public int getOffset() {
		return mOffset;
	}

	public int getLength() {
		return mLength;
	}
	
	public int getSequence() {
		return mSequence;
	}

	public void setByteData(byte[] data) {
		mByteData = data;
		mShortData = null;
	}
	
	public void setShortData(short[] data) {
		mShortData = data;
		mByteData = null;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}
	
	public void setLength(int length) {
		mLength = length;
	}
	
	public void setSequence(int sequence) {
		mSequence = sequence;
	}

	/**
	 * super.clone copies the scalar fields and the array references; the arrays are then replaced
	 * by copies of their own.
	 */
	@Override
	public MediaData clone() {
		MediaData ret;
		try {
			ret = (MediaData) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		if (mByteData != null) {
			ret.mByteData = mByteData.clone();
		}
		if (mShortData != null) {
			ret.mShortData = mShortData.clone();
		}
		return ret;
	}

	/**
	 * Посылка с тишиной (нулевыми байтами) заданного размера.
	 */
	public static MediaData newSilenceMediaData(int frameSize) {
		// For a frameSize of 320 this yields 320 zero bytes with offset 0 and length 320.
		byte[] array = new byte[frameSize];
		Arrays.fill(array, (byte) 0);
		return new MediaData(array, 0, frameSize);
	}

	private int mSequence = 0;
	private byte[] mByteData;
	private short[] mShortData;
	private int mOffset;
	private int mLength;
	
	/**
	 * Public and false by default; clone carries its value over.
	 */
	public boolean mConfData = false;
}
