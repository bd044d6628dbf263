package org.lansavel.voip.media;

import org.lansavel.util.MmxLog;

/**
 * Работает с посылками с медиа-контентом.
 * 
 */
public class MediaDataProvider {
	protected IMediaDataHandler mNextHandler;

	/**
	 * Есть потребитель для генерируемых посылок.
	 */
	public void setNextHandler(IMediaDataHandler handler) {
		MmxLog.d(getClass().getName() + ": setNextHandler: "
				+ (handler != null ? handler.getClass().getName() : null));

		mNextHandler = handler;
	}

	/**
	 * Сгенерировать посылку.
	 */
	protected void pass(MediaData data) throws Exception {
		// With no next handler set, the data is dropped without notice.
		if (mNextHandler != null)
			mNextHandler.handle(data);
	}
}
