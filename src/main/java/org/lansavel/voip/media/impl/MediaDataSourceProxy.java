/*
 * Forwards get() to a replaceable source so callers keep one reference while setSource() swaps it;
 * volatile makes a swap visible to the calling thread without locking.
 */
package org.lansavel.voip.media.impl;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.MediaData;

/**
 * A simple delegating proxy for an IMediaDataSource.
 */
public class MediaDataSourceProxy implements IMediaDataSource {

	private volatile IMediaDataSource mSource;

	public MediaDataSourceProxy(IMediaDataSource source) {
		mSource = source;
	}

	public MediaData get() throws Exception {
		return mSource.get();
	}

	public void setSource(IMediaDataSource source) {
		MmxLog.d("MediaDataSourceProxy: setSource: " + source.getClass().getName());
		mSource = source;
	}
}
