/*
 * Checks credentials by connecting to the configured host and port with the manager's secure
 * setting, running one login transaction, reporting its result to the listener and then
 * disconnecting. execute only starts the connection and transaction and returns null; the outcome
 * arrives later in onTerminated. A failure while connecting or starting the transaction reports an
 * IO or UNKNOWN error at once and disconnects.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * This is a request for login
 */
public class LoginExecutor extends BsConnectingExecutor implements ITransactionListener,
        Callable<BsExecutor> {
    private static final boolean LOCAL_LOGD = true;

    /**
     * May be null; each callback checks it before use.
     */
    private final SuccessListener mListener;

    LoginExecutor(final Context context, final BroadsoftConfiguration broadsoftConfiguration,
            final SuccessListener listener) {
        super(broadsoftConfiguration);
        mListener = listener;
        mSession = new Session(mUserId, context, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.manager.BsExecutor#execute()
     */
    @Override
    public Session execute() {
        super.execute();
        if (LOCAL_LOGD) MmxLog.d("LoginExecutor: execute");
        try {
            mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            if (LOCAL_LOGD) MmxLog.d("LoginExecutor: execute: connected");
            final LoginTransaction loginTransaction = new LoginTransaction(this, mPassword);
            mSession.executeTransaction(loginTransaction);
        } catch (final IOException ex) {
            MmxLog.w(ex, "LoginExecutor: execute");
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("IO", "connection error"));
            }
        } catch (final Exception ex) {
            MmxLog.w(ex, "LoginExecutor: execute");
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        // Null even after a successful start; the result comes only through the listener.
        return null;
    }

    /* (non-Javadoc)
     @see org.lansavel.broadsoft.transaction.ITransactionListener#onProcessing(org.lansavel.broadsoft.transaction.Transaction)
     */
    @Override
    public void onProcessing(final Transaction transaction) {
        // nothing to be done here
    }

    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.transaction.ITransactionListener#onTransactionStep(org.lansavel.broadsoft.transaction.Transaction)
     */
    @Override
    public void onTransactionStep(final Transaction transaction) {
        // do nothing.
    }

    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.transaction.ITransactionListener#onTerminated(org.lansavel.broadsoft.transaction.Transaction)
     */
    @Override
    public void onTerminated(final Transaction transaction) {
        if (LOCAL_LOGD) MmxLog.d("LoginExecutor.onTerminated: " + transaction);
        // A non-null error means the login failed; null means it succeeded.
        final BSError error = transaction.getError();
        try {
            if (mListener != null) {
                if (error != null) {
                    mListener.onError(error);
                } else {
                    mListener.onSuccess();
                }
            }
        } finally {
            // In finally, so the connection closes even if the listener throws; the session serves
            // only this one check.
            safeDisconnect();
        }
    }

    @Override
    public String toString() {
        // Masks the password the same way BroadsoftConfiguration.toString does.
        return "LoginExecutor [mUserId=" + mUserId + ", mPassword=" + "XXXXX"
                + ", mHostAddress=" + mHostAddress + ", mPort=" + mPort + "];" + super.toString();
    }

}
