package org.lansavel.voip.media.impl;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

/**
 * Adapts media data that is "the wrong size" into data of "the right size".
 * 
 */
public class MediaFrameSizeAdapter extends ChainedMediaDataHandler {

	/**
	 * Partly filled frame that short inputs are combined into, taken from the shared preallocated
	 * pool.
	 */
	private MediaData mFrame;

	private int mFrameSize;

	boolean mIdentifiedBadFrameSize = false;

	public MediaFrameSizeAdapter(int frameSize) {

		mFrameSize = frameSize;
		mFrame = PreallocatedAudioFrames.getNext();
		// start as empty ...
		mFrame.setLength(0);
		mFrame.setOffset(0);
	}

	public void handle(MediaData data) throws Exception {

		int size = data.getLength();
		// Inputs of frameSize or more pass unchanged, even when oversized.
		if (size >= mFrameSize) {
			// full size or larger - pass along ...
			pass(data);
		} else {

			// start combining frames ...
			if (size < mFrameSize) {
				if ((mFrame.getLength() + size) <= mFrameSize) {
					System.arraycopy(data.getByteData(), data.getOffset(), mFrame.getByteData(),
							mFrame.getLength(), size);
					mFrame.setLength(mFrame.getLength() + data.getLength());
					if (mFrame.getLength() == mFrameSize) {
						// end of frame found
						pass(mFrame);
						mFrame = PreallocatedAudioFrames.getNext();
						mFrame.setLength(0);
						mFrame.setOffset(0);
					}
				} else {
					// The data does not fit into the current frame.
					// Complete the frame first
					int dataSizeToCopy = mFrameSize - mFrame.getLength();
					System.arraycopy(data.getByteData(), data.getOffset(), mFrame.getByteData(),
							mFrame.getLength(), dataSizeToCopy);
					mFrame.setLength(mFrameSize);
					// end of frame found
					pass(mFrame);
					// start a new frame with the remaining data
					mFrame = PreallocatedAudioFrames.getNext();
					mFrame.setLength(0);
					mFrame.setOffset(0);
					// Remaining bytes to be collected to combine into a frame
					System.arraycopy(data.getByteData(), data.getOffset() + dataSizeToCopy, mFrame.getByteData(),
							mFrame.getLength(), size - dataSizeToCopy);
					mFrame.setLength(mFrame.getLength() + size - dataSizeToCopy);
				}
			}
			// Warn once
			if (!mIdentifiedBadFrameSize) {
				MmxLog.w("MediaFrameSizeAdapter: handle: bad frame size, combining into "
						+ "larger frames: " + data.getLength());
				mIdentifiedBadFrameSize = true;
			}
		}
	}
}
