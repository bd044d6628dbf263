package org.lansavel.voip;

/**
 * Implemented to reflect notifications upon register.
 */
public interface UIListener {
	/**
	 * Receives each register notification with its info text and error code.
	 */
	void onRegisterNotification(Receiver.VoIPNotification item, String info,int errorCode);
}
