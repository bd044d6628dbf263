/*
 * Fetches a chosen set of PBX service settings over one connection. execute connects, tells the
 * listener it is connected and starts a login transaction with id LOGIN_ID. When login ends
 * without error, onTerminated starts a GetTransaction with id GET_ID holding one request per
 * requested service. Each response step reaches onTransactionStep, which passes the parsed result
 * to the listener callback chosen by its type. The end of the get transaction reports success or
 * error and disconnects; a login error does the same without fetching anything.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.parser.UserCallForwardingAlwaysParser;
import org.lansavel.broadsoft.parser.UserCallForwardingBusyParser;
import org.lansavel.broadsoft.parser.UserCallForwardingNoAnswerParser;
import org.lansavel.broadsoft.parser.UserCallingLineIDDeliveryBlockingParser;
import org.lansavel.broadsoft.parser.UserDoNotDisturbParser;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;
import org.lansavel.broadsoft.parser.UserSimultaneousRingPersonalParser;
import org.lansavel.broadsoft.parser.UserThirdPartyVoiceMailSupportParser;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.GetTransaction;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * This is the executor for Get requests
 * 
 * @see PbxGetListener
 */
public class PbxGetExecutor extends BsConnectingExecutor implements ITransactionListener,
        Callable<BsExecutor> {
    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGD = LOCAL_LOGV || false;

    /**
     * The ids let the shared listener methods tell login events (0) from get events (1).
     */
    private static final int LOGIN_ID = 0;
    private static final int GET_ID = LOGIN_ID + 1;
    /**
     * EnumSet.copyOf takes a copy, so later changes to the caller's set do not change the
     * requests. It throws on an empty set that is not itself an EnumSet, and on null.
     */
    private final Set<PbxGetListener.PbxService> mServices;
    private final PbxGetListener mListener;

    PbxGetExecutor(final Context context,
            final BroadsoftConfiguration broadsoftConfiguration,
            final Set<PbxGetListener.PbxService> services,
            final PbxGetListener listener) {
        super(broadsoftConfiguration);
        mListener = listener;
        mServices = EnumSet.copyOf(services);
        mSession = new Session(mUserId, context, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.manager.BsExecutor#execute()
     */
    @Override
    public Session execute() {
        super.execute();
        try {
            mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            // onConnected fires only after connect returns and before login starts, so a failed
            // connect never sends it.
            if (mListener != null) {
                mListener.onConnected();
            }
            // start the login transaction
            final LoginTransaction loginTransaction =
                    new LoginTransaction(LOGIN_ID, this, mPassword);
            mSession.executeTransaction(loginTransaction);
        } catch (final IOException ex) {
            MmxLog.w(ex, "PbxGetExecutor: execute");
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("IO", "connection error"));
            }
        } catch (final Exception ex) {
            // Failures other than I/O are reported as UNKNOWN. Like the IO path, this closes a
            // connected session, clears the executing flag and sends no onConnected if connect
            // threw.
            MmxLog.w(ex, "PbxGetExecutor: execute");
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        // Null even on success; results reach the caller only through the listener.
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
        // Only steps of the get transaction carry results; login steps fall to default and are
        // ignored.
        switch (transaction.getId()) {
            case GET_ID:
                if (mListener != null) {
                    // Each step's extra holds the parsed body and the response tag. The tag is
                    // mapped to a command id to confirm list responses.
                    final Transaction.TransactionMessage transactionMessage = transaction.getExtra();
                    final Parsable cp = transactionMessage.getParsable();
                    final String tag = transactionMessage.getTag();
                    final OCIParser.CommandId commandId = OCIParser.getCommandId(tag);
                    // The two list parsers are passed on only when the tag matches their get-list
                    // request id. Other types are dispatched by type alone, and a type that
                    // matches no branch is dropped without notice.
                    if (cp instanceof UserPersonalPhoneListListParser) {
                        if (commandId == OCIParser.CommandId.USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID) {
                            final List<UserPersonalPhoneListListParser.Entry> elements =
                                    ((UserPersonalPhoneListListParser) cp).getElements();
                            mListener.onPersonalPhoneListList(elements);
                        }
                    } else if (cp instanceof UserPhoneDirectoryListParser) {
                        if (commandId == OCIParser.CommandId.USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID) {
                            final List<UserPhoneDirectoryListParser.Element> elements =
                                    ((UserPhoneDirectoryListParser) cp).getElements();
                            mListener.onPhoneDirectoryList(elements);
                        }
                    } else if (cp instanceof RemoteOffice) {
                        // Here the RemoteOffice bean is itself the parsable result.
                        mListener.onRemoteOffice((RemoteOffice) cp);
                    } else if (cp instanceof UserCallForwardingAlwaysParser) {
                        mListener.onCallForwardingAlways((UserCallForwardingAlwaysParser) cp);
                    } else if (cp instanceof UserCallForwardingBusyParser) {
                        mListener.onCallForwardingBusy((UserCallForwardingBusyParser) cp);
                    } else if (cp instanceof UserCallForwardingNoAnswerParser) {
                        mListener.onCallForwardingNoAnswer((UserCallForwardingNoAnswerParser) cp);
                    } else if (cp instanceof UserCallingLineIDDeliveryBlockingParser) {
                        mListener.onCallingLineIDDeliveryBlocking(
                                (UserCallingLineIDDeliveryBlockingParser) cp);
                    } else if (cp instanceof UserDoNotDisturbParser) {
                        mListener.onDoNotDisturb((UserDoNotDisturbParser) cp);
                    } else if (cp instanceof UserSimultaneousRingPersonalParser) {
                        mListener.onSimultaneousRingPersonal(
                                (UserSimultaneousRingPersonalParser) cp);
                    } else if (cp instanceof UserThirdPartyVoiceMailSupportParser) {
                        mListener.onThirdPartyVoiceMailSupport(
                                (UserThirdPartyVoiceMailSupportParser) cp);
                    }
                }
                break;
            default:
                break;
        }
    }


    /* (non-Javadoc)
     * @see org.lansavel.broadsoft.transaction.ITransactionListener#onTerminated(org.lansavel.broadsoft.transaction.Transaction)
     */
    @Override
    public void onTerminated(final Transaction transaction) {
        // One callback serves both transactions; the id decides whether to chain into the get
        // transaction or to finish.
        final BSError error = transaction.getError();
        switch (transaction.getId()) {
            case LOGIN_ID:
                if (error != null) {
                    // try/finally keeps the disconnect even if the listener throws.
                    try {
                        if (mListener != null) {
                            mListener.onError(error);
                        }
                    } finally {
                        safeDisconnect();
                    }
                } else {
                    // Get requests are sent only after login has succeeded; after a failed login
                    // nothing is fetched.
                    final GetTransaction getTransaction = new GetTransaction(GET_ID, this);
                    // Requests are added in the enum's declaration order because mServices is an
                    // EnumSet.
                    for (final PbxGetListener.PbxService service : mServices) {
                        getTransaction.addRequest(service);
                    }
                    // The session stays open here and is closed only when the get transaction
                    // terminates.
                    mSession.executeTransaction(getTransaction);
                }
                break;
            case GET_ID:
                // Success or error is reported once for the whole get transaction, not per
                // service.
                try {
                    if (mListener != null) {
                        if (error != null) {
                            mListener.onError(error);
                        } else {
                            mListener.onSuccess();
                        }
                    }
                } finally {
                    safeDisconnect();
                }
                break;
            default:
                break;
        }
    }
}
