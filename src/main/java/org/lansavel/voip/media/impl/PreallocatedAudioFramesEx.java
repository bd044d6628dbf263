/*
 * Holds a pool of audio frames built from one template MediaData of audioFrameSizeByte bytes,
 * sized to numAudioFrames. getNext and setValue both lock this object, so threads share the pool
 * one call at a time. After destroy drops the pool, both calls throw NullPointerException.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.util.PreallocatedDataEx;
import org.lansavel.voip.media.MediaData;

public class PreallocatedAudioFramesEx {
	
	private PreallocatedDataEx<MediaData> sData;
	
	public PreallocatedAudioFramesEx(int audioFrameSizeByte, int numAudioFrames) {
		MediaData mediaData = new MediaData(new byte[audioFrameSizeByte], 0, audioFrameSizeByte);
		sData = new PreallocatedDataEx<MediaData>(mediaData, numAudioFrames);
	}
	
	public void destroy() {
		sData = null;
	}
	
	
	public synchronized MediaData getNext() {
		return sData.getNext();
	}
	
	public synchronized void setValue(MediaData object) {
		sData.setValue(object);
	}
	
}
