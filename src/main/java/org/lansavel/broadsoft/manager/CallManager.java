/*
 * Places an outgoing call through one monitoring session. call() attaches observers and registers
 * with a CallRegisterExecutor, whose shared listener dials the number from onSuccess by sending a
 * CallAction on a single-thread executor. Call updates flow from that listener to every attached
 * observer; the internal observer stores the matching update on the current Call and unregisters
 * once the call goes IDLE or RELEASED. The check-and-set state changes made here (to REGISTERING
 * and UNREGISTERING) happen under a lock on the class object. A static sCanceled flag, cleared by
 * call() and set by Call.cancel(), stops the dial if cancel comes first.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.BroadsoftManager.RegistrationState;
import org.lansavel.broadsoft.manager.BsMessage.ServiceType;
import org.lansavel.broadsoft.manager.client.AbstractConnectedListener;
import org.lansavel.broadsoft.manager.client.AbstractSuccessListener;
import org.lansavel.broadsoft.manager.client.McmListener;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.broadsoft.transaction.UpdateEvent.CallUpdate;
import org.lansavel.broadsoft.transaction.UpdateEvent.ConferenceUpdate;
import org.lansavel.util.MmxLog;

/**
 * This class manages call registrations
 */
public class CallManager {
    private static final boolean LOCAL_LOGD = true;
    private static final boolean LOCAL_LOGV = LOCAL_LOGD;

    /**
     * Eagerly built singleton; getManager returns this instance.
     */
    private static final CallManager MANAGER = new CallManager();
    /**
     * One flag for all calls, volatile because cancel() and the listener's onSuccess can run on
     * different threads.
     */
    private static volatile boolean sCanceled;

    /**
     * A single worker thread, so dial actions and unregisters run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService mExecutorService;
    /**
     * Volatile so reads outside the lock see fresh values. Each compound check-then-set still
     * happens inside synchronized(CallManager.class).
     */
    private volatile BroadsoftManager.RegistrationState mCallState;
    /**
     * Set by registerForCall and cleared by unregisterFromCall before its executor runs, which
     * makes later sendCallActions calls drop their actions.
     */
    private volatile Session mCallSession;
    /**
     * The Call from the latest registerForCall, read without a lock by the observer in call().
     */
    private Call mCurrentCall;

    /**
     * This class contains the call reported
     */
    public static class Call implements Cancelable {

        /**
         * The register executor, disconnected by cancel when no call update has arrived and the
         * state is not REGISTERED.
         */
        private final BsExecutor mExecutor;
        private final Session mMcmSession;
        /**
         * Latest matching update, set by the observer in call(). It stays null until one arrives,
         * and that decides which cancel path runs.
         */
        private UpdateEvent.CallUpdate mCallUpdate;

        Call(final BsExecutor executor, final Session mcmSession) {
            super();
            mExecutor = executor;
            mMcmSession = mcmSession;
        }

        @Override
        public void cancel() {
            MmxLog.d("Call: cancel: mCallUpdate: ["
                    + mCallUpdate + "]; mcm state = " + CallManager.getManager().getCallState());
            // Set first, so a registration still in progress does not dial when its onSuccess
            // fires.
            sCanceled = true;
            // With a known call, release it by id and unregister only after the release succeeds
            // and the state is still REGISTERED. With no call but registered, unregister at once.
            // Otherwise, for example while REGISTERING, drop the connection.
            if (mCallUpdate != null) {
                final SuccessListener successListener = new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        if (LOCAL_LOGD) MmxLog.d("Call: onSuccess");
                        if (CallManager.getManager().getCallState()
                                == RegistrationState.REGISTERED) {
                            CallManager.getManager().unregisterFromCall();
                        }
                    }

                    @Override
                    public void onError(final BSError error) {
                        if (LOCAL_LOGD) MmxLog.w("Call: onError: " + error);
                    }
                };
                final CallAction callAction = CallAction.newRelease(mCallUpdate.getCallId());
                final BsExecutor executor = new CallActionExecutor(mMcmSession,
                        Arrays.asList(callAction), successListener);
                // Runs on the caller's thread rather than the worker. CallActionExecutor.execute
                // catches its own exceptions and reports them to the listener as an UNKNOWN error.
                executor.execute();
            } else if (CallManager.getManager().getCallState()
                    == RegistrationState.REGISTERED) {
                CallManager.getManager().unregisterFromCall();
            } else {
                mExecutor.safeDisconnect();
            }
        }

        void setCall(final UpdateEvent.CallUpdate callUpdate) {
            mCallUpdate = callUpdate;
        }
    }

    /**
     * Starts NOT_REGISTERED so the first call() can register.
     */
    private CallManager() {
        super();
        mExecutorService = Executors.newSingleThreadExecutor();
        mCallState = BroadsoftManager.RegistrationState.NOT_REGISTERED;
    }

    /**
     * Returns the singleton instance of this manager
     * @return the singleton instance of this manager
     */
    public static CallManager getManager() {
        return MANAGER;
    }

    /**
     * Returns a Call that should be canceled to terminate the call
     * @param context the application context
     * @param broadsoftConfiguration the details to authenticate on the broadsoft server
     * @param number the number to be called
     * @param observer observer that will be notified of call updates
     * @return a Call that should be canceled to terminate the call
     */
    public Call call(final Context context, final BroadsoftConfiguration broadsoftConfiguration,
            final String number, final Observer observer) {
        if (LOCAL_LOGD) MmxLog.d("CallManager: call: " + sCanceled);
        // Reset so a cancel from an earlier call does not suppress this call's dial.
        sCanceled = false;
        final Observer callObserver = new Observer() {
            @Override
            public void update(final Observable observable, final Object data) {
                if (LOCAL_LOGD) MmxLog.d("CallManager.call: update: " + data);
                if (data instanceof UpdateEvent.CallUpdate) {
                    final UpdateEvent.CallUpdate callUpdate = (UpdateEvent.CallUpdate) data;
                    // PhoneNumberUtils.compare is looser than string equality, so differently
                    // formatted forms of the dialed number still match, while updates for other
                    // numbers are ignored.
                    if (PhoneNumberUtils.compare(number, callUpdate.getRemoteNumber())) {
                        // Observers are added before mCurrentCall is assigned below, so an update
                        // arriving during registration is not kept; the call's next update is.
                        if (mCurrentCall != null) {
                            mCurrentCall.setCall(callUpdate);
                        }
                        // Both IDLE and RELEASED end the call. Unregistering then also deletes all
                        // observers from the shared listener.
                        switch (callUpdate.getState()) {
                            case IDLE:
                            case RELEASED:
                                getManager().unregisterFromCall();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        // Both observers are attached before registration starts, so the caller's observer sees
        // updates from the new session as soon as they arrive.
        addCallObserver(callObserver);
        addCallObserver(observer);
        // When registration is dropped because one is already underway or done, this returns the
        // existing Call, and the observers just added stay attached to the shared listener.
        mCurrentCall = registerForCall(context, broadsoftConfiguration, number);
        return mCurrentCall;
    }

    private void addCallObserver(final Observer observer) {
        if (LOCAL_LOGD) MmxLog.d("CallManager: addCallObserver");
        ConcreteCallMonitoringListener.getListener().addObserver(observer);
    }

    private Call registerForCall(final Context context,
            final BroadsoftConfiguration broadsoftConfiguration, final String number) {
        if (LOCAL_LOGD) MmxLog.d("CallManager: registerForCall: " + number);
        synchronized(CallManager.class) {
            // The check and the switch to REGISTERING share one lock, so two concurrent call()
            // requests cannot both register.
            if (getCallState() == RegistrationState.REGISTERED
                    || getCallState() == RegistrationState.REGISTERING) {
                MmxLog.w("CallManager: registerForCall: dropped [" + getCallState() + "]");
                return mCurrentCall;
            }
            setCallState(RegistrationState.REGISTERING);
        }
        // The shared listener keeps the number for the dial in its onSuccess. It is set only after
        // the state check passes, so a dropped request does not overwrite it.
        ConcreteCallMonitoringListener.getListener().setNumber(number);
        final BsExecutor executor = new CallRegisterExecutor(context,
                broadsoftConfiguration, ConcreteCallMonitoringListener.getListener());
        // execute runs synchronously on the caller's thread. Its return value becomes the session
        // used for dialing and unregistering.
        mCallSession = executor.execute();
        return new Call(executor, mCallSession);
    }

    void unregisterFromCall() {
        if (LOCAL_LOGD) MmxLog.d("CallManager: unregisterFromCall");
        synchronized(CallManager.class) {
            // Dropped when there is no session or unregistration is done or underway. Repeated
            // IDLE/RELEASED updates, or a cancel after them, therefore cause only one unregister.
            if (mCallSession == null
                    || getCallState() == RegistrationState.NOT_REGISTERED
                    || getCallState() == RegistrationState.UNREGISTERING) {
                MmxLog.w("CallManager: unregisterFromCall: dropped [" + getCallState()
                        + "]; " + mCallSession);
                return;
            }
            setCallState(RegistrationState.UNREGISTERING);
        }
        final BsExecutor executor = new CallUnregisterExecutor(mCallSession,
                new AbstractSuccessListener(null, ServiceType.MCM) {
        });
        // Cleared before the executor is submitted, so sendCallActions drops new actions while the
        // unregister is still queued or running.
        mCallSession = null;
        if (LOCAL_LOGD) MmxLog.d("CallManager: unregisterFromCall: unregistering "
                + ConcreteCallMonitoringListener.getListener().countObservers() + " observers");
        // Every observer, including the caller's, is removed, so the next call() starts with only
        // its own.
        ConcreteCallMonitoringListener.getListener().deleteObservers();
        // Queued behind any pending call actions on the single worker, so a dial submitted earlier
        // is sent first.
        mExecutorService.submit(executor);
    }

    private RegistrationState getCallState() {
        return mCallState;
    }

    /**
     * Sets the call state
     * @param state the call state
     */
    void setCallState(final RegistrationState state) {
        // No lock here; callers that check the state and then set it already hold the class lock.
        mCallState = state;
        if (LOCAL_LOGD) MmxLog.d("CallManager: setCallState: " + state);
    }

    private void sendCallAction(final CallAction callAction) {
        sendCallActions(Arrays.asList(callAction));
    }

    private void sendCallActions(final List<CallAction> callActions) {
        if (LOCAL_LOGD) MmxLog.d("CallManager: sendCallAction[" + callActions.size() + "]: "
                + callActions);
        final Session session;
        synchronized(CallManager.class) {
            // Same guard as unregisterFromCall. A dropped action is reported to the shared
            // listener as an IO error instead of being sent.
            if (mCallSession == null
                    || getCallState() == RegistrationState.NOT_REGISTERED
                    || getCallState() == RegistrationState.UNREGISTERING) {
                MmxLog.w("CallManager: sendCallAction: dropped [" + getCallState()
                        + "]; " + mCallSession);
                ConcreteCallMonitoringListener.getListener().onError(
                        new BSError("IO"));
                return;
            }
            session = mCallSession;
        }
        // Results of these actions are only logged, so a failed dial never reaches the observers
        // through this path.
        final SuccessListener successListener = new SuccessListener() {

            @Override
            public void onSuccess() {
                MmxLog.v("CallManager: onSuccess");
            }

            @Override
            public void onError(final BSError error) {
                MmxLog.v("CallManager: onError");
            }
        };
        // The session checked under the lock, even if an unregister has cleared it since.
        final BsExecutor executor = new CallActionExecutor(session,
                callActions, successListener);
        // Runs on the worker thread, so this method returns before the action is sent.
        mExecutorService.submit(executor);
    }

    private static class ConcreteCallMonitoringListener extends AbstractConnectedListener
            implements McmListener {
        /**
         * One listener serves every call. Its observers and number are shared state, reset by
         * unregisterFromCall and by setNumber.
         */
        private static final ConcreteCallMonitoringListener INSTANCE =
                new ConcreteCallMonitoringListener();
        private String mNumber;

        private ConcreteCallMonitoringListener() {
            super(null, ServiceType.MCM);
        }

        public void setNumber(final String number) {
            mNumber = number;
            if (LOCAL_LOGD) MmxLog.d(
                    "CallManager.ConcreteCallMonitoringListener: setNumber: [" + mNumber + "]");
        }

        public static ConcreteCallMonitoringListener getListener() {
            return INSTANCE;
        }

        @Override
        public void onSuccess() {
            // The base handling runs first. The dial is then sent unless cancel() has run since
            // call() cleared the flag.
            super.onSuccess();
            if (LOCAL_LOGD) MmxLog.d(
                    "CallManager.ConcreteCallMonitoringListener: onSuccess: canceled=" + sCanceled);
            if (!sCanceled) {
                // Dials the number stored by registerForCall for the current registration.
                final CallAction callAction = CallAction.newDial(mNumber);
                getManager().sendCallAction(callAction);
            }
        }

        @Override
        public void onCallUpdate(final CallUpdate callUpdate) {
            if (LOCAL_LOGD) MmxLog.d("CallManager.ConcreteCallMonitoringListener: onCallUpdate: "
                    + callUpdate);
            // java.util.Observable requires setChanged, otherwise notifyObservers does nothing.
            setChanged();
            notifyObservers(callUpdate);
        }

        /**
         * Initial, unregister and conference events are ignored; only call updates reach the
         * observers.
         */
        @Override
        public void onInitialUpdate() {
            // nothing to be done here
        }

        @Override
        public void onUnregister() {
            // nothing to be done here
        }

        @Override
        public void onConferenceUpdate(final ConferenceUpdate conferenceUpdate) {
            // nothing to be done here
        }
    }
}
