/*
 * Runs a background WorkerThread that feeds frames from a source into the handler chain. Each call
 * of work fetches at most one frame and skips null results. Any exception from the source or
 * downstream handlers interrupts the worker, the same signal stop sends, so an error ends feeding
 * just as a stop would. Calls to start and stop must alternate. Starting while running, or
 * stopping while stopped, throws IllegalStateException. stop waits up to two seconds for the
 * thread and then forgets it either way.
 */
package org.lansavel.voip.media.impl;

import java.io.IOException;

import org.lansavel.util.MmxLog;
import org.lansavel.util.WorkerThread;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.MediaDataProvider;

/**
 * Reads audio data from IMediaDataSource and passes it on to the next handler.
 * 
 */
public class ThreadedMediaDataProvider extends
		MediaDataProvider implements AudioEngineComponent {
	
	private WorkerThread mWorkerThread;
	/**
	 * The priority is read only in start, so setPriority affects the next start, not a running
	 * thread.
	 */
	private int mPriority = 0;
	
	private IMediaDataSource mSource;
	private String mThreadName;
	
	public ThreadedMediaDataProvider(IMediaDataSource source, String name) {
		mSource = source;
		mThreadName = name;
	}
	
	@Override
	public void start() {
		MmxLog.d("ThreadedMediaDataProvider: start: thread name: " + mThreadName);
		
		if (mWorkerThread != null) {
			MmxLog.d("ThreadedMediaDataProvider: start: thread name: " + mThreadName + " Already started");
			throw new IllegalStateException("Already started!");
		}
		
		mWorkerThread = new WorkerThread() {
			
			@Override
			protected void work() throws InterruptedException {
				
				// no loop!
				try {
					MediaData mediaData = mSource.get();
					
					if (mediaData != null) {
						pass(mediaData);
					}
					
				} catch (InterruptedException e) {
					MmxLog.w("ThreadedMediaDataProvider: work: interrupted");
					// Here interrupt() is the worker's own method, so the error marks this thread
					// interrupted.
					interrupt();
				} catch (IOException e) {
					MmxLog.w("ThreadedMediaDataProvider: work: " + e.toString());
					interrupt();
				} catch (Exception e) {
					MmxLog.e("ThreadedMediaDataProvider: work: " + e.toString());
					e.printStackTrace();
					interrupt();
				}
			}
			
		};
		
		mWorkerThread.setThreadPriority(mPriority);
		mWorkerThread.setName(mThreadName);
		mWorkerThread.start();
	}
	
	@Override
	public void stop() {
		MmxLog.d("ThreadedMediaDataProvider: stop: thread name: " + mThreadName);
		
		if (mWorkerThread == null) {
			throw new IllegalStateException("Not started!");
		}
		
		mWorkerThread.interrupt();
		
		try {
			MmxLog.d("ThreadedMediaDataProvider: stop: [" + mThreadName + "] joining with [" + mWorkerThread.getName()
					+ "]...");
			long t1 = System.currentTimeMillis();
			// The join is bounded so stop cannot hang on a source that is stuck in a read.
			mWorkerThread.join(2000);
			long t2 = System.currentTimeMillis();
			
			// Elapsed time, not thread state, decides the message: a join that returns at 1950 ms
			// is logged as a timeout even if the thread ended.
			if (t2 - t1 > 1900) {
				MmxLog.d("ThreadedMediaDataProvider: stop: timeout passed while joining.");
			} else {
				MmxLog.d("ThreadedMediaDataProvider: stop: joined.");
			}
			
		} catch (InterruptedException e) {
			MmxLog.e("ThreadedMediaDataProvider: stop: interrupted while joining");
			e.printStackTrace();
			// Keeps the caller's interrupt status.
			Thread.currentThread().interrupt();
		}
		
		// The field is cleared whether or not the join finished, so isStarted turns false and
		// start may be called again.
		mWorkerThread = null;
	}
	
	public boolean isStarted() {
		return mWorkerThread != null;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}
}
