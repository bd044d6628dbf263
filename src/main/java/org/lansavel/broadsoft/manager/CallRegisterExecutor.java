/*
 * Registers a call client session and routes its push traffic. State changes go to CallManager
 * rather than to presence, and the session listener passes each callUpdate and conferenceUpdate to
 * the connected listener's McmListener methods. Any other listener type gets no updates.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import org.lansavel.broadsoft.manager.client.ConnectedListener;
import org.lansavel.broadsoft.manager.client.McmListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.UpdateEvent;

/**
 * Registers a call client session for call control; once registered, the call and conference
 * updates of the session go to the listener, when it is an McmListener.
 */
class CallRegisterExecutor extends RegisteredExecutor {

	CallRegisterExecutor(Context context, BroadsoftConfiguration config, ConnectedListener listener) {
		super(context, config, RegisterAuthentication.UserType.CALL_CLIENT, listener);
	}

	@Override
	void setRegistrationState(BroadsoftManager.RegistrationState regState) {
		// Call registration state is kept by CallManager, apart from presence.
		CallManager.getManager().setCallState(regState);
	}

	@Override
	SessionListener createListener() {
		return new SessionListener() {
			private static final String CALL_UPDATE = "callUpdate";
			private static final String CONFERENCE_UPDATE = "conferenceUpdate";

			@Override
			public void registerListeners(OCIParser parser) {
				parser.registerListener(CALL_UPDATE, this);
				parser.registerListener(CONFERENCE_UPDATE, this);
			}

			@Override
			public void unregisterListeners(OCIParser parser) {
				parser.unregisterListener(CALL_UPDATE, this);
				parser.unregisterListener(CONFERENCE_UPDATE, this);
			}

			@Override
			public void onCommand(String tag, Parsable parsable) {
				// Updates are dropped when the listener is not an McmListener or the payload is
				// not an UpdateEvent.
				if (!(mListener instanceof McmListener) || !(parsable instanceof UpdateEvent)) {
					return;
				}
				UpdateEvent event = (UpdateEvent) parsable;
				// Only the two tags are registered, so any tag other than callUpdate is handled as
				// a conference update.
				if (CALL_UPDATE.equals(tag)) {
					((McmListener) mListener).onCallUpdate(event.getCallUpdate());
				} else {
					((McmListener) mListener).onConferenceUpdate(event.getConferenceUpdate());
				}
			}
		};
	}
}
