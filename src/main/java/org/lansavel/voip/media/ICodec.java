package org.lansavel.voip.media;

/**
 * Кодек, определяющий хэндлер для кодирования в исходящем пакете и хэндлер для
 * декодирования во входящем пакете. Может быть использован в любых
 * источниках/приёмниках медиапотоков.
 * 
 */
public interface ICodec {
	/**
	 * setCodec installs these handlers into the engine's encoding proxy.
	 */
	ChainedMediaDataHandler getEncodingHandler();

	/**
	 * setCodec installs this handler into the engine's decoding proxy.
	 */
	ChainedMediaDataHandler getDecodingHandler();
}
