/*
 * Cancels echo in recorded frames using frames pulled from a playback source. On the first frame,
 * it drains the source until get returns null, so playback queued before recording began is thrown
 * away. After that, each recorded frame is paired with one playback frame, and the result goes
 * into a separate output frame. If playback runs dry, the recorded frame passes through untouched.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class SpeexEchoCancellingHandler extends ChainedMediaDataHandler implements AudioEngineComponent {
	
	private IMediaDataSource mPlaybackSource;
	private boolean mFirstTime = true;
	
	public SpeexEchoCancellingHandler(IMediaDataSource playbackSource) {
		mPlaybackSource = playbackSource;
	}
	
	
	@Override
	public void handle(MediaData data) throws Exception {
		
		//clean up
		if (mFirstTime) {
			MediaData clean = null;
			
			// This loop ends only when the source returns null, so the source must not block when
			// it is empty.
			do {
				clean = mPlaybackSource.get();
			}
			while (clean != null);
			
			mFirstTime = false;
		}
		
		MediaData playbackData = mPlaybackSource.get();
		
		if (playbackData != null) {
			
			// Writing to a separate frame keeps the recorded input intact for the native call.
			MediaData mediaData = PreallocatedAudioFrames.getNext();
			
			SpeexPreprocessing.echoCancellation(data.getByteData(), data.getOffset(), playbackData
					.getByteData(), playbackData.getOffset(), mediaData.getByteData(), mediaData.getOffset());
			
			
			pass(mediaData);
		} else {
			MmxLog.w("SpeexEchoCancellerRecordingHandler: handle: out of playback data!");
			// Without a reference frame, the raw recording is sent on rather than dropped, and a
			// warning is logged.
			pass(data);
		}
	}
	
	@Override
	public void start() throws Exception {
	}
	
	@Override
	public void stop() {
	}
}
