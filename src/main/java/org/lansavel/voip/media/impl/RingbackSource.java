/*
 * Produces looping ringback audio from an app asset and paces the frames in real time. get opens
 * the asset lazily on its first call and fills a frame taken from PreallocatedAudioFrames. When
 * the stream is used up, get rewinds it. Each call then sleeps about one frame's duration, so
 * callers are held to playback speed. stop closes the stream, and the next start reopens it from
 * the beginning.
 */
package org.lansavel.voip.media.impl;

import java.io.IOException;
import java.io.InputStream;

import org.lansavel.util.AudioUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.media.MediaData;

public class RingbackSource implements IMediaDataSource, AudioEngineComponent {
	
	private static final String RINGBACK_ASSET = "ringback";
	
	private InputStream mRingbackResourceInputStream;
	
	private int mSamplingRate;
	private int mFrameSize;
	
	public RingbackSource(int samplingRate, int frameSize) throws IOException {
		
		MmxLog.d("RingbackSource: RingbackSource: " + samplingRate + " " + frameSize);
		
		mSamplingRate = samplingRate;
		mFrameSize = frameSize;
	}
	
	
	@Override
	public MediaData get() throws Exception {
		
		MediaData mediaData = PreallocatedAudioFrames.getNext();
		
		if (mRingbackResourceInputStream == null) {
			start();
		}
		
		// The byte count returned by read is ignored, so a short read leaves the frame's tail
		// holding older data.
		mRingbackResourceInputStream.read(mediaData.getByteData(), mediaData.getOffset(), mFrameSize);
		
		// Rewinding here, once nothing is left, makes the tone repeat without reopening the asset.
		if (mRingbackResourceInputStream.available() <= 0) {
			mRingbackResourceInputStream.reset();
		}
		
		// The frame size is halved before timing, e.g. a 320-byte frame passes 160 to
		// getFrameTime.
		Thread.sleep(AudioUtils.getFrameTime(mFrameSize/2, mSamplingRate));
		
		return mediaData;
	}
	
	@Override
	public void start() throws Exception {
		mRingbackResourceInputStream = Receiver.mContext.getAssets().open(RINGBACK_ASSET);
	}
	
	@Override
	public void stop() {
		try {
			mRingbackResourceInputStream.close();
		} catch (IOException e) {
			MmxLog.e("RingbackSource: close: " + e.toString());
			e.printStackTrace();
		}
	}
}
