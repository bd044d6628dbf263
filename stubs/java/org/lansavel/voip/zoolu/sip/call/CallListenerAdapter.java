/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.call;

import java.util.Vector;

import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.message.Message;

/**
 * Hears what happens to calls; each hook does nothing until overridden.
 */
public class CallListenerAdapter {

	/** A new INVITE reached a listening call. */
	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
	}

	/** A re-INVITE arrived. */
	public void onCallModifying(Call call, String sdp, Message invite) {
	}

	/** A provisional response (180, 183) to the INVITE; early SDP is the remote descriptor. */
	public void onCallRinging(Call call, Message resp) {
	}

	/** A 2xx to the INVITE. */
	public void onCallAccepted(Call call, String sdp, Message resp) {
	}

	/** The ACK to an accepted (re-)INVITE, or to a redirection. */
	public void onCallConfirmed(Call call, String sdp, Message ack) {
	}

	public void onCallReInviteAccepted(Call call, String sdp, Message resp) {
	}

	public void onCallReInviteRefused(Call call, String reason, Message resp) {
	}

	/** A 4xx, 5xx or 6xx to the INVITE. */
	public void onCallRefused(Call call, String reason, Message resp) {
	}

	/** A 3xx to the INVITE. */
	public void onCallRedirection(Call call, String reason, Vector<String> contact_list, Message resp) {
	}

	/** The caller cancelled. */
	public void onCallCanceling(Call call, Message cancel) {
	}

	/** The far end hung up (BYE). */
	public void onCallClosing(Call call, Message bye) {
	}

	/** The response to our BYE. */
	public void onCallClosed(Call call, Message resp) {
	}

	/** No final response to the INVITE. */
	public void onCallTimeout(Call call) {
	}

	/** A REFER asks to call refer_to. */
	public void onCallTransfer(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer) {
	}

	public void onCallTransferAccepted(ExtendedCall call, Message resp) {
	}

	public void onCallTransferRefused(ExtendedCall call, String reason, Message resp) {
	}

	/** A NOTIFY says the transferred call succeeded. */
	public void onCallTransferSuccess(ExtendedCall call, Message notify) {
	}

	/** A NOTIFY says the transferred call failed. */
	public void onCallTransferFailure(ExtendedCall call, String reason, Message notify) {
	}
}
