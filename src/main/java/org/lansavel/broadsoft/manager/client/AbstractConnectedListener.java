/*
 * Reports the connection coming up and the login going through as BsMessages of the type CONNECTED
 * or AUTHENTICATED, with a null error. They go to the same observers and carry the same service
 * type as the success and error messages of the base class.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.Observer;

import org.lansavel.broadsoft.manager.BsMessage;

/**
 * Turns the connection callbacks into BsMessages too.
 */
public abstract class AbstractConnectedListener extends AbstractSuccessListener implements ConnectedListener {

	public AbstractConnectedListener(Observer observer, BsMessage.ServiceType serviceType) {
		super(observer, serviceType);
	}

	@Override
	public void onConnected() {
		// The error is null because a connection event carries no failure; observers tell the
		// message apart by its type alone.
		notify(BsMessage.MessageType.CONNECTED, null);
	}

	@Override
	public void onAuthenticated() {
		notify(BsMessage.MessageType.AUTHENTICATED, null);
	}
}
