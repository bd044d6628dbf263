/*
 * Unregisters the call client by disconnecting its session, sets the call state to NOT_REGISTERED,
 * then tells the listener.
 */
package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.transaction.Session;

/**
 * Ends the registration of the call client session: closing the session unregisters it.
 */
class CallUnregisterExecutor extends BsExecutor {

	private final SuccessListener mListener;

	CallUnregisterExecutor(Session session, SuccessListener listener) {
		super();
		mSession = session;
		mListener = listener;
	}

	@Override
	public Session execute() {
		super.execute();
		try {
			// The state is reset even if disconnecting throws, but the listener hears success only
			// when execute gets that far.
			safeDisconnect();
		} finally {
			CallManager.getManager().setCallState(BroadsoftManager.RegistrationState.NOT_REGISTERED);
		}
		if (mListener != null) {
			mListener.onSuccess();
		}
		return null;
	}
}
