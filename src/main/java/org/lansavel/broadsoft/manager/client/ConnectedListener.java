package org.lansavel.broadsoft.manager.client;

/**
 * Told also when the connection is up and when the login is through.
 */
public interface ConnectedListener extends SuccessListener {

	void onConnected();

	void onAuthenticated();
}
