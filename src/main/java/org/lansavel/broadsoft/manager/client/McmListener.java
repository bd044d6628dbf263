package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.transaction.UpdateEvent;

/**
 * Told of the calls of a registered call client session.
 */
public interface McmListener extends ConnectedListener {

	void onCallUpdate(UpdateEvent.CallUpdate callUpdate);

	void onInitialUpdate();

	void onUnregister();

	void onConferenceUpdate(UpdateEvent.ConferenceUpdate conferenceUpdate);
}
