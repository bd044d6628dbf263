package org.lansavel.voip.media;

/**
 * Потребитель посылок с медиа-контентом.
 * 
 */
public interface IMediaDataHandler {
	/**
	 * Обрабатываем посылку.
	 * 
	 * @throws Exception
	 */
	void handle(MediaData data) throws Exception;
}
