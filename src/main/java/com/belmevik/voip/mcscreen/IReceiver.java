/*
 * Forwards in-call actions (hold, mute, DTMF, speaker, bring to front) to the engine that Receiver
 * returns for the application context. Call state and call lists are read from Receiver's static
 * call manager.
 */
package com.belmevik.voip.mcscreen;

import android.content.Context;

import java.util.Vector;

import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.sipua.SipCallsAgent;
import org.lansavel.voip.sipua.tel.SipCallInfo;

public class IReceiver {

	/**
	 * Taken once, when the object is created, from the application-wide context.
	 */
	private Context mContext = ApplicationContext.get();

	public void toggleHold() {
		Receiver.engine(mContext).togglehold();
	}

	public boolean toggleMute() {
		return Receiver.engine(mContext).togglemute(-1);
	}

	public void sendDtmf(char c, int duration) {
		Receiver.engine(mContext).info(c, duration);
	}

	public SipCallsAgent.CallState getCallState(int callid) {
		return Receiver.ccCallMgr.getCallInfo(callid).getSipCallAgentState();
	}

	public Vector<SipCallInfo> getCallsNotOnState(
			SipCallsAgent.CallState excludeState) {
		return Receiver.ccCallMgr.getCallsNotOnState(excludeState);
	}

	public Vector<SipCallInfo> getCallInfo() {
		// Returns null instead of a list while the call manager is unset, so callers must check
		// for null; the other call-manager methods here make no such check.
		return Receiver.ccCallMgr == null ? null : Receiver.ccCallMgr
				.getCalls();
	}

	public boolean getSpeakerOn() {
		return Receiver.engine(ApplicationContext.get()).getSpeakerOn(-1);
	}

	/**
	 * Brings the in-call screen to the foreground.
	 */
	public void moveTop() {
		Receiver.moveTop(-1);
	}

}
