/*
 * Holds each frame for a fixed number of milliseconds on the calling thread, then passes it on
 * unchanged.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class SleepMediaDataHandler extends ChainedMediaDataHandler {
	
	private int mSleepTime;
	
	public SleepMediaDataHandler(int sleepInMsec) {
		mSleepTime = sleepInMsec;
	}
	
	@Override
	public void handle(MediaData data) throws Exception {
		
		Thread.sleep(mSleepTime);
		
		pass(data);
	}
}
