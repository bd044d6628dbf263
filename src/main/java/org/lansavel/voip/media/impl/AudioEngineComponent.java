/*
 * Lifecycle contract for audio parts: start may throw, stop cannot.
 */
package org.lansavel.voip.media.impl;

public interface AudioEngineComponent
{
	public void start() throws Exception;

	public void stop();
}
