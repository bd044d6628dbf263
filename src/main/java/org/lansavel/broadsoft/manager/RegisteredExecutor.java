/*
 * Base for executors that connect a session and both log in and register it in a single register
 * transaction. Subclasses publish registration state through setRegistrationState and supply,
 * through createListener, the session listener attached once registration succeeds. A TIMEOUT
 * error resends the register transaction on the same connection; any other failure disconnects,
 * passing the state through UNREGISTERING to NOT_REGISTERED before the listener's onError runs.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.ConnectedListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.RegisterTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

abstract class RegisteredExecutor extends BsConnectingExecutor implements
        ITransactionListener {
    private static final boolean LOCAL_LOGD = false;

    private static final int REGISTER_TRANSACTION_ID     = 0;
    
    private final RegisterAuthentication.UserType mUserType;
    
    ConnectedListener mListener;

    private SessionListener mMonitoringListener;

	RegisteredExecutor(Context context,
			BroadsoftConfiguration config,
			RegisterAuthentication.UserType userType,
			ConnectedListener listener) {

		super(config);

		mUserType = userType;
		mListener = listener;

        mSession = new Session(mUserId, context, userType);
	}

	abstract void setRegistrationState(BroadsoftManager.RegistrationState regState);
	
	// Creates the listener registered on the session once registration succeeds
	abstract SessionListener createListener();

	@Override
    public Session execute() {
		// REGISTERING is published before connecting, so a failure inside execute moves it through
		// UNREGISTERING to NOT_REGISTERED via disconnectAndUpdateState.
		setRegistrationState(BroadsoftManager.RegistrationState.REGISTERING);
		
		super.execute();

		try {
		    mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            if (mListener != null) {
                mListener.onConnected();
            }
            
	        // Login (authentication) and registration at the same time
	        RegisterTransaction registerTransaction = new RegisterTransaction(REGISTER_TRANSACTION_ID, this, mPassword, mUserType);
	        mSession.executeTransaction(registerTransaction);
		} catch (IOException ioe) {
			MmxLog.w(ioe, "RegisteredExecutor: execute");
			disconnectAndUpdateState(new BSError("IO",
					"connection error"));
		} catch (Exception e) {
			MmxLog.w(e, "RegisteredExecutor: execute");
			disconnectAndUpdateState(new BSError("UNKNOWN",
					"connection error"));
		}

		// Unlike a one-shot executor, the session is returned so it can be kept after
		// registration, including when the catch blocks have already disconnected it.
		return mSession;
	}

	public void onProcessing(Transaction transaction) {}

	public void onTransactionStep(Transaction transaction) {
		transaction.getId();
	}

	public void onTerminated(Transaction transaction) {
		// The executing flag is cleared on every termination, including the TIMEOUT case where a
		// new register transaction is sent right after.
		setExecuting(false);
		
		final BSError error = transaction.getError();
		final int id = transaction.getId();

		switch (id) {
		case REGISTER_TRANSACTION_ID:
			if (error != null) {
                // Each TIMEOUT sends a fresh register transaction on the already open connection
                // without disconnecting, leaving the state at REGISTERING.
                if ("TIMEOUT".equals(error.getError())) {
                    MmxLog.i("RegisteredExecutor: onTerminated: TIMEOUT");
                    RegisterTransaction registerTransaction = new RegisterTransaction(REGISTER_TRANSACTION_ID, this, mPassword, mUserType);
                    mSession.executeTransaction(registerTransaction);
                } else {
                    disconnectAndUpdateState(error);
                }
            } else {
                // The monitoring listener is attached before REGISTERED is published and before
                // onAuthenticated and onSuccess run.
                mMonitoringListener = createListener();
                mSession.registerListener(mMonitoringListener);
                
                setRegistrationState(BroadsoftManager.RegistrationState.REGISTERED);
                if (mListener != null) {
                    mListener.onAuthenticated();
                    mListener.onSuccess();
                }
			}
            break;
		}
	}

	void disconnectAndUpdateState(BSError error) {
		// Disconnecting first means the state is already NOT_REGISTERED when onError runs.
		disconnectAndUpdateState();
		if (mListener != null) {
			mListener.onError(error);
		}
	}

	void disconnectAndUpdateState() {
		setRegistrationState(BroadsoftManager.RegistrationState.UNREGISTERING);
		
		try {
		    safeDisconnect();
		} finally {
			// The finally block makes NOT_REGISTERED the final state even if safeDisconnect
			// throws.
			setRegistrationState(BroadsoftManager.RegistrationState.NOT_REGISTERED);
    	}
	}
}
