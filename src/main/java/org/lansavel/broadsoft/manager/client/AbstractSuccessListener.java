/*
 * Turns each request outcome into an immutable BsMessage that is pushed to java.util.Observable
 * observers. The message carries this listener's service type, so one observer can serve several
 * listeners. Success and error go through the single notify method, and subclasses reuse it for
 * further message types.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.BsMessage;

/**
 * Turns the callbacks into BsMessages of one service for its observers.
 */
public abstract class AbstractSuccessListener extends Observable implements SuccessListener {

	/**
	 * The service type is fixed at construction and stamped on every message this listener sends,
	 * so observers can tell which service a message came from.
	 */
	protected final BsMessage.ServiceType mServiceType;

	/**
	 * observer may be null.
	 */
	public AbstractSuccessListener(Observer observer, BsMessage.ServiceType serviceType) {
		mServiceType = serviceType;
		if (observer != null) {
			addObserver(observer);
		}
	}

	protected void notify(BsMessage.MessageType type, BSError error) {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag afterwards, so each message needs its own setChanged.
		setChanged();
		notifyObservers(new BsMessage(type, mServiceType, error));
	}

	@Override
	public void onSuccess() {
		notify(BsMessage.MessageType.SUCCESS, null);
	}

	@Override
	public void onError(BSError error) {
		notify(BsMessage.MessageType.ERROR, error);
	}
}
