package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.BSError;

/**
 * What an observer of a BroadSoft request is told: how far it got, for which service, and the
 * error of an ERROR.
 */
public class BsMessage {

	/**
	 * The order stays: the ordinal is stored.
	 */
	public enum MessageType {
		CONNECTED,
		AUTHENTICATED,
		SUCCESS,
		ERROR
	}

	public enum ServiceType {
		PBX_GET,
		PBX_MODIFY,
		PRESENCE,
		MCM
	}

	private final MessageType mMessageType;
	private final ServiceType mServiceType;
	private final BSError mError;

	public BsMessage(MessageType messageType, ServiceType serviceType) {
		this(messageType, serviceType, null);
	}

	public BsMessage(MessageType messageType, ServiceType serviceType, BSError error) {
		mMessageType = messageType;
		mServiceType = serviceType;
		mError = error == null && messageType == MessageType.ERROR ? new BSError("UNKNOWN") : error;
	}

	public MessageType getMessageType() {
		return mMessageType;
	}

	public ServiceType getServiceType() {
		return mServiceType;
	}

	public BSError getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "BsMessage [" + mMessageType + ", " + mServiceType + ", " + mError + "]";
	}
}
