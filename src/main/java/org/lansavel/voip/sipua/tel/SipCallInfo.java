/*
 * Holds the bookkeeping for one call: a call id, the connection reported as the caller, a local
 * State and a separate agent-side CallState. The two states are set independently and never synced
 * here, and the predicate methods read only the local State.
 */
package org.lansavel.voip.sipua.tel;

import org.lansavel.voip.sipua.SipCallsAgent;

public class SipCallInfo {
    
    public long base;
    int mCallId;
    
    SipCallConStatus earliest;

    public static enum State {
        IDLE, ACTIVE, HOLDING, DIALING,
        /*  DIALING - outgoing - dialing before resp received */
        ALERTING, INCOMING, WAITING, DISCONNECTED;

        /**
         * Alive means anything but IDLE or DISCONNECTED, so a HOLDING or WAITING call still counts
         * as alive.
         */
        public boolean isAlive() {
            return !(this == IDLE || this == DISCONNECTED);
        }

        public boolean isRinging() {
            return this == INCOMING || this == WAITING;
        }

        public boolean isDialing() {
            return this == DIALING || this == ALERTING;
        }
    }

    SipCallsAgent.CallState call_state = SipCallsAgent.CallState.UA_STATE_IDLE;

    State mState = State.IDLE;

    public State getState() {
        return mState;
    }

    public void setState(State newState) {
        mState = newState;
    }
    
    public SipCallsAgent.CallState getSipCallAgentState() {
        return call_state;
    }

    public void setSipCallAgentState(SipCallsAgent.CallState newState) {
        call_state = newState;
    }
    
    public void setConn(SipCallConStatus conn){
        earliest = conn;
    }
    public void setCallID(int CallID){
        mCallId = CallID;
    }
    public int getCallID(){
        return mCallId;
    }
    public boolean hasConnections() {
        return true;
    }

    /**
     * Idle covers both IDLE and DISCONNECTED, being the plain negation of isAlive.
     */
    public boolean isIdle() {
        return !getState().isAlive();
    }

    public SipCallConStatus getEarliestConnection() {
        return earliest;
    }

    public boolean isDialingOrAlerting() {
        return getState().isDialing();
    }

    public boolean isRinging() {
        return getState().isRinging();
    }

    @Override
    public String toString() {
        // With no connection set, the text ends in "caller: null" instead of an address.
        return "{ mState=" + mState + " base=" + base + " }"
            + (earliest != null ? " caller: " + earliest.getAddress() : "caller: null");
    }
}
