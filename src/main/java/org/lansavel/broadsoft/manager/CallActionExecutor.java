package org.lansavel.broadsoft.manager;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.CallActionTransaction;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * This class is the executor for a call action
 * 
 * @see CallManager
 */
class CallActionExecutor extends BsExecutor implements ITransactionListener {
    private static final boolean LOCAL_LOGD = false;

    private final List<CallAction> mCallActions;
    private final SuccessListener mListener;

    /**
     * This constructor sets the mcm session, a list of call actions and a listener.
     * 
     * @param session the Session for the current connection
     * @param callActions the list of actions to be performed on the call
     * @param listener request result listener
     */
    CallActionExecutor(final Session session,
            final List<CallAction> callActions, final SuccessListener listener) {
        super();
        mListener = listener;
        mSession = session;
        // The caller's list is copied, so later changes to it do not alter what is sent. The
        // CallAction objects themselves are shared, not copied, and a null list throws here.
        mCallActions = new ArrayList<CallAction>();
        mCallActions.addAll(callActions);
    }

    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.manager.BsExecutor#execute()
     */
    @Override
    public Session execute() {
        super.execute();
        try {
            final CallActionTransaction mcmTransaction = new CallActionTransaction(this);
            for (final CallAction callAction : mCallActions) {
                // Each shared action is stamped with the session's user id before it is added,
                // which changes the caller's objects.
                callAction.setUserId(mSession.getUserId());
                mcmTransaction.addCommand(callAction);
            }
            mSession.executeTransaction(mcmTransaction);
        } catch(final Exception ex) {
            // Any failure while building or sending is reported to the listener as an UNKNOWN
            // connection error.
            MmxLog.w(ex, "CallActionExecutor: execute");
            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        // Always returns null, so this executor never hands out a session.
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
        // The executing flag is cleared before the listener is notified, on both success and
        // error.
        setExecuting(false);
        final BSError error = transaction.getError();
        // A non-null error wins, so exactly one of onError or onSuccess is called (if a listener
        // is set).
        if (error != null) {
            if (mListener != null) {
                mListener.onError(error);
            }
        } else {
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    @Override
    public String toString() {
        return "CallActionExecutor: mCallActions.size=" + mCallActions.size() + "; "
                + super.toString();
    }
}
