/*
 * Keeps a shared list of call records looked up by call id. Every mutating or scanning method
 * locks on the class object, so all instances share one lock, while getCalls hands out the live
 * Vector without taking it. An id of -1 acts as a wildcard matching the first record in list
 * order.
 */
package org.lansavel.voip.sipua.tel;

import java.util.Iterator;
import java.util.Vector;

import org.lansavel.voip.sipua.SipCallsAgent;

public class SipCallInfoMgr {
	private Vector<SipCallInfo> callsInfo;
	
	public SipCallInfoMgr() {
		callsInfo = new Vector<SipCallInfo>();
	}
	
	public void addCallInfo(SipCallInfo callInfo){
		synchronized (SipCallInfoMgr.class) {
			callsInfo.add(callInfo);
		}		
	}
	public void removeCallInfo(int cid){
		synchronized (SipCallInfoMgr.class) {
			if(callsInfo != null){
				for(SipCallInfo tmp : callsInfo){
					// Removing inside the for-each works only because the method returns right
					// after, before the iterator advances, so just the first match is removed.
					if(tmp.getCallID() == cid || cid == -1){
						callsInfo.removeElement(tmp);
						return;
					}
				}
			}
		}		
	}
	public Vector<SipCallInfo> getCalls(){
		return callsInfo;
	}
	/**
	 * Builds a fresh Vector, so callers can change the result without touching the shared list.
	 */
	public Vector<SipCallInfo> getCallsByState(SipCallsAgent.CallState state){
		Vector<SipCallInfo> stateVector = new Vector<SipCallInfo>();
		synchronized (SipCallInfoMgr.class) {
			for(SipCallInfo call : callsInfo){
				if(call.getSipCallAgentState()==state)
					stateVector.add(call);
			}
		}
		return stateVector;
	}
	public Vector<SipCallInfo> getCallsNotOnState(SipCallsAgent.CallState state){
		Vector<SipCallInfo> stateVector = new Vector<SipCallInfo>();
		synchronized (SipCallInfoMgr.class) {
			for(SipCallInfo call : callsInfo){
				if(call.getSipCallAgentState()!=state)
					stateVector.add(call);
			}
		}
		return stateVector;
	}
	public SipCallInfo getCallInfo(int cid){
		synchronized (SipCallInfoMgr.class) {
			if(callsInfo != null){
				for(SipCallInfo tmp : callsInfo){
					if(tmp.getCallID() == cid|| cid == -1){
						return tmp;
					}
				}
			}
		}
		return null;	
	}
	public void setCallInfo(SipCallInfo callInfo){
		synchronized (SipCallInfoMgr.class) {
			if(callsInfo != null){
				int cid = callInfo.getCallID();
				for(int i = 0; i < callsInfo.size();i++){
					SipCallInfo tmp = callsInfo.elementAt(i);
					// The record is replaced at its old index, keeping list order; if no id
					// matches, nothing is added.
					if(tmp.getCallID() == cid|| cid == -1){
						callsInfo.set(i, callInfo);
						return;
					}
				}
			}
		}		
	}
}
