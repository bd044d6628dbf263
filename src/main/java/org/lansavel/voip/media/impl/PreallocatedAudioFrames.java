/*
 * Holds one static PreallocatedData pool of MediaData frames shared by all callers. init() must
 * run before getNext(), getAt() or setItem(), and destroy() drops the pool; init() ignores
 * frameSize and always uses 1024-byte arrays.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.util.PreallocatedData;
import org.lansavel.voip.media.MediaData;

public class PreallocatedAudioFrames {
	
	private static PreallocatedData<MediaData> sData;
	private static final int MAX_FRAME_SIZE = 1024;

	public static void init(int frameSize, int count) {
		sData = new PreallocatedData<MediaData>(new MediaData(new byte[MAX_FRAME_SIZE], 0, MAX_FRAME_SIZE),
				count);
	}

	public static void destroy() {
		sData = null;
	}

	public synchronized static MediaData getNext() {
		return sData.getNext();
	}

	public synchronized static MediaData getAt(int index) {
		return sData.getAt(index);
	}

	public static void setItem(MediaData item) {
		sData.setItem(item);
	}
}
