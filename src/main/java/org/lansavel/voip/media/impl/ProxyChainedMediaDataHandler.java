/*
 * Forwards each frame to a replaceable inner handler, or straight to the proxy's own next handler
 * when none is set. set and setNextHandler both lock the proxy, so the inner handler and the proxy
 * agree on the next handler. handle reads the volatile field without a lock, so swapping never
 * blocks the media path.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.IMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class ProxyChainedMediaDataHandler extends ChainedMediaDataHandler {
	
	private volatile ChainedMediaDataHandler mHandler;
	
	public ChainedMediaDataHandler get() {
		return mHandler;
	}
	
	
	public synchronized void set(ChainedMediaDataHandler handler) {
		
		MmxLog.d("ProxyChainedMediaDataHandler: set: " + (handler != null ? handler.getClass().getName() : null));
		
		// Wire the new handler to the chain before publishing it, so a frame handled right after
		// the swap already has somewhere to go.
		if (handler != null) {
			handler.setNextHandler(mNextHandler);
		}
		
		ChainedMediaDataHandler old = mHandler;
		
		mHandler = handler;
		
		// The old handler is unlinked only after the swap, so a frame still inside it can reach
		// the chain until this point.
		if (old != null) {
			old.setNextHandler(null);
		}
	}
	
	
	@Override
	public void handle(MediaData data) throws Exception {
		// Read once: another thread may set it to null in between.
		ChainedMediaDataHandler handler = mHandler;
		if (handler!= null) {
			handler.handle(data);
		} else {
			pass(data);
		}
	}
	
	
	@Override
	public synchronized void setNextHandler(IMediaDataHandler nextHandler) {
		super.setNextHandler(nextHandler);
		
		if (mHandler != null) {
			mHandler.setNextHandler(nextHandler);
		}
	}
}
