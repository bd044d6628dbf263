package org.lansavel.voip.media;

/**
 * Хранит ссылку на "следующий" обработчик цепи обработчиков.
 * 
 */
public abstract class ChainedMediaDataHandler extends MediaDataProvider implements IMediaDataHandler { }
