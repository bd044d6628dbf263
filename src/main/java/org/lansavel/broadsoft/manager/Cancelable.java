package org.lansavel.broadsoft.manager;

/**
 * Something in progress that can be stopped.
 */
public interface Cancelable {

	void cancel();
}
