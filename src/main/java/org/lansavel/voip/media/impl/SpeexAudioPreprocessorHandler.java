/*
 * Runs native Speex preprocessing on each frame in place and passes the same frame on. start and
 * stop do nothing, because the native state belongs to SpeexPreprocessing.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class SpeexAudioPreprocessorHandler extends ChainedMediaDataHandler implements AudioEngineComponent {
	
	@Override
	public void handle(MediaData mediaData) throws Exception {
		
		// No length is passed, so the frame must match the frame size given to
		// SpeexPreprocessing.initNativeLayer.
		SpeexPreprocessing.preprocess(mediaData.getByteData(), mediaData.getOffset());
		
		pass(mediaData);
	}
	
	@Override
	public void start() throws Exception {
	}
	
	@Override
	public void stop() {
	}
}
