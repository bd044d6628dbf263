package org.lansavel.voip.media.impl;

import org.lansavel.voip.media.MediaData;

/**
 * An interface representing an object from which media data can be obtained
 */
public interface IMediaDataSource {
	
	/**
	 * Get the next media data from this source.  In the case that this is a live data
	 * source, such as reading from a microphone, the implementation of this method will
	 * likely make use of blocking I/O, so this method may block.  If a source is
	 * stopped, it could also be true that a media data is not immediately available, i.e.
	 * this method has to block until the source has been started again.
	 * @return the next media data from this source
	 * @throws Exception
	 */
	MediaData get() throws Exception;

}
