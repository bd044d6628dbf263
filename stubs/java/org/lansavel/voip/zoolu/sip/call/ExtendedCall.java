/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.call;

import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;

/**
 * A call that can also be transferred (RFC 3515): REFER out and in, with the NOTIFY reports of
 * the transferred call (message/sipfrag).
 */
public class ExtendedCall extends Call {

	private Message mRefer;
	private Message mPendingHook;

	public ExtendedCall(SipProvider provider, String fromUrl, String contactUrl, String username, String realm,
			String passwd, CallListenerAdapter listener) {
		super(provider, fromUrl, contactUrl, username, realm, passwd, listener);
	}

	public ExtendedCall(SipProvider provider, String fromUrl, String contactUrl, CallListenerAdapter listener) {
		super(provider, fromUrl, contactUrl, listener);
	}

	/**
	 * Asks the far end to call url instead (blind transfer).
	 */
	public void transfer(String url) {
		refer("<" + NameAddress.parse(url).getUri() + ">");
	}

	/**
	 * Asks the far end to call the far end of call, replacing that call (attended transfer).
	 */
	public void attendedTransfer(ExtendedCall call) {
		String replaces;
		String target;
		synchronized (call) {
			replaces = call.mCallId + ";to-tag=" + call.mRemoteTag + ";from-tag=" + call.mLocalTag;
			target = call.mRemoteUri.getUri();
		}
		refer("<" + target + "?Replaces=" + replaces.replace("@", "%40").replace(";", "%3B").replace("=", "%3D") + ">");
	}

	private synchronized void refer(String referTo) {
		if (mState != State.ACTIVE) {
			return;
		}
		Message refer = newRequest("REFER", ++mLocalCSeq);
		refer.addHeader("Refer-To", referTo);
		refer.addHeader("Referred-By", mLocalUri.toString());
		mProvider.sendRequest(refer, new SipProvider.TransactionListener() {
			public void onResponse(Message response) {
				int code = response.getStatusLine().getCode();
				if (code >= 200 && code < 300) {
					mListener.onCallTransferAccepted(ExtendedCall.this, response);
				} else if (code >= 300) {
					mListener.onCallTransferRefused(ExtendedCall.this, response.getStatusLine().getReason(), response);
				}
			}

			public void onTimeout() {
			}
		});
	}

	/**
	 * Accepts the transfer that the far end asked for (202).
	 */
	public synchronized void acceptTransfer() {
		if (mRefer != null) {
			respond(mRefer, 202, null, null);
			mRefer = null;
		}
	}

	/**
	 * Reports the progress of a transferred call to the one who asked for it.
	 */
	public synchronized void notify(int code, String reason) {
		Message notify = newRequest("NOTIFY", ++mLocalCSeq);
		notify.addHeader("Event", "refer");
		notify.addHeader("Subscription-State", code >= 200 ? "terminated;reason=noresource" : "active");
		notify.setBody("message/sipfrag;version=2.0", "SIP/2.0 " + code + " " + reason + "\r\n");
		mProvider.sendRequest(notify, null);
	}

	@Override
	protected boolean onDialogRequest(Message request) {
		String method = request.getMethod();
		if (method.equals("REFER")) {
			mRefer = request;
		} else if (method.equals("NOTIFY")) {
			respond(request, 200, null, null);
		} else {
			return false;
		}
		mPendingHook = request;
		return true;
	}

	@Override
	protected void onDialogRequestDone(Message request) {
		synchronized (this) {
			if (mPendingHook != request) {
				return;
			}
			mPendingHook = null;
		}
		if (request.getMethod().equals("REFER")) {
			String referredBy = request.getHeader("Referred-By");
			mListener.onCallTransfer(this, NameAddress.parse(request.getHeader("Refer-To")),
					referredBy != null ? NameAddress.parse(referredBy) : null, request);
		} else if (request.getBody() != null && request.getBody().startsWith("SIP/2.0 ")) {
			String[] status = request.getBody().trim().split(" ", 3);
			int code = Integer.parseInt(status[1]);
			if (code >= 200 && code < 300) {
				mListener.onCallTransferSuccess(this, request);
			} else if (code >= 300) {
				mListener.onCallTransferFailure(this, status.length > 2 ? status[2] : "", request);
			}
		}
	}
}
