/*
 * Sounds the call-waiting tone on the alarm stream as worker work: two 200 ms beeps then 2.5 s
 * silence, repeated up to ten times (about 29 s) or until stopRinger.
 */
package org.lansavel.voip;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.lansavel.util.WorkerThread;

public class WaitingCallRinger extends WorkerThread {
	private final int MAX_RINGS = 10;
	/**
	 * Written by stopRinger on another thread and read by the loop, so volatile makes the write
	 * visible.
	 */
	private volatile boolean mStop;

	@Override
	protected void work() throws InterruptedException {
		// Reset at start so an earlier stop does not cancel a new run.
		mStop = false;
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);

		// mStop is checked only once per cycle, so stopping can lag by up to about 2.9 s.
		for (int outerLoop = 0; outerLoop < MAX_RINGS && !mStop; outerLoop++) {

			for (int i = 0; i < 2; i++) {
				tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}

				tg.stopTone();
			}

			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
		}
		tg.release();
		throw new InterruptedException();
	}

	public void stopRinger() {
		mStop = true;
	}

}
