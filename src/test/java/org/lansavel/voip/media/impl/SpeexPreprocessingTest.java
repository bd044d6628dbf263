package org.lansavel.voip.media.impl;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexPreprocessingTest {

	/**
	 * In a conference each call has its own engine, and one starting (which rebuilds the native
	 * state) while the other's threads process frames must not corrupt the process's heap.
	 */
	@Test
	public void anEngineStartingWhileAnotherProcessesFramesKeepsTheProcessAlive() throws Exception {
		SpeexPreprocessing.initNativeLayer(160, 8000, 1600);
		final long end = System.currentTimeMillis() + 1000;
		Thread frames = new Thread(new Runnable() {
			public void run() {
				Random random = new Random(1);
				byte[] recorded = new byte[320], playback = new byte[320], output = new byte[320];
				while (System.currentTimeMillis() < end) {
					random.nextBytes(recorded);
					random.nextBytes(playback);
					SpeexPreprocessing.preprocess(recorded, 0);
					SpeexPreprocessing.echoCancellation(recorded, 0, playback, 0, output, 0);
				}
			}
		});
		frames.start();
		while (System.currentTimeMillis() < end) {
			SpeexPreprocessing.initNativeLayer(160, 8000, 1600);
			SpeexPreprocessing.setDenoise(true);
			SpeexPreprocessing.setEchoState(true);
		}
		frames.join();
		SpeexPreprocessing.destroyNativeLayer();
	}
}
