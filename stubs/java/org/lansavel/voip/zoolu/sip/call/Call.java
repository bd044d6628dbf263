/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.call;

import java.util.Vector;

import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.authentication.DigestAuthentication;
import org.lansavel.voip.zoolu.sip.message.BaseSipResponses;
import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;

/**
 * One INVITE dialog (RFC 3261), placed with call() or taken with listen(). Its events reach the
 * listener's hooks, called outside the call's lock. In-dialog requests are matched by Call-ID and
 * tags.
 */
public class Call implements SipProvider.Listener {

	enum State {
		IDLE, LISTENING, INCOMING, OUTGOING, ACCEPTING, ACTIVE, REDIRECTED, CLOSED
	}

	protected final SipProvider mProvider;
	protected final CallListenerAdapter mListener;
	private final String mFromUrl;
	private final String mContactUrl;
	private final String mUsername;
	private final String mPasswd;

	protected State mState = State.IDLE;
	protected String mCallId;
	protected String mLocalTag;
	protected String mRemoteTag;
	protected NameAddress mLocalUri;
	protected NameAddress mRemoteUri;
	protected String mRemoteTarget;
	protected int mLocalCSeq;
	private Message mInvite;
	private Message mIncomingInvite;
	private boolean mAwaitingReInviteAck;
	private boolean mAuthTried;
	private String mExtraHeader;
	private String mLocalSdp;
	private String mRemoteSdp;
	private Message mFinalResponse;

	public Call(SipProvider provider, String fromUrl, String contactUrl, String username, String realm,
			String passwd, CallListenerAdapter listener) {
		mProvider = provider;
		mFromUrl = fromUrl;
		mContactUrl = contactUrl;
		mUsername = username;
		mPasswd = passwd;
		mListener = listener;
	}

	public Call(SipProvider provider, String fromUrl, String contactUrl, CallListenerAdapter listener) {
		this(provider, fromUrl, contactUrl, null, null, null, listener);
	}

	public synchronized String getLocalSessionDescriptor() {
		return mLocalSdp;
	}

	public synchronized String getRemoteSessionDescriptor() {
		return mRemoteSdp;
	}

	public synchronized boolean isOnCall() {
		return mState == State.ACTIVE;
	}

	// Requests and responses

	private String contact() {
		return "<" + NameAddress.parse(mContactUrl).getUri() + ">";
	}

	/** A request of this dialog. */
	protected Message newRequest(String method, int cseq) {
		Message request = Message.newRequest(method, mRemoteTarget);
		request.addHeader("From", mLocalUri + ";tag=" + mLocalTag);
		request.addHeader("To", mRemoteUri + (mRemoteTag != null ? ";tag=" + mRemoteTag : ""));
		request.addHeader("Call-ID", mCallId);
		request.addHeader("CSeq", cseq + " " + method);
		request.addHeader("Contact", contact());
		return request;
	}

	protected void respond(Message request, int code, String contentType, String body) {
		Message response = Message.newResponse(request, code, BaseSipResponses.reasonOf(code), mLocalTag);
		if (code >= 200 && code < 300 || code < 200 && code > 100) {
			response.addHeader("Contact", contact());
		}
		if (body != null) {
			response.setBody(contentType, body);
		}
		mProvider.sendResponse(response);
	}

	private void close() {
		mState = State.CLOSED;
		mProvider.removeListener(this);
	}

	// Outgoing call

	public void call(String target) {
		String sdp;
		synchronized (this) {
			sdp = mLocalSdp;
		}
		call(target, sdp, null);
	}

	/**
	 * Sends an INVITE to target with sdp (null: no offer) and an extra header line ("Name:
	 * value"), answering a 401 or 407 once with the credentials.
	 */
	public synchronized void call(String target, String sdp, String extraHeader) {
		mCallId = mProvider.newCallId();
		mLocalTag = mProvider.newTag();
		mRemoteTag = null;
		mLocalUri = NameAddress.parse(mFromUrl);
		mRemoteUri = NameAddress.parse(target);
		mRemoteTarget = mRemoteUri.getUri();
		mLocalCSeq = 1;
		mLocalSdp = sdp;
		mRemoteSdp = null;
		mAuthTried = false;
		mExtraHeader = extraHeader;
		mState = State.OUTGOING;
		mProvider.addListener(this);
		sendInvite(sdp, null, null);
	}

	private void sendInvite(String sdp, String authHeader, String authValue) {
		final Message invite = newRequest("INVITE", mLocalCSeq);
		if (authHeader != null) {
			invite.addHeader(authHeader, authValue);
		}
		if (mExtraHeader != null && mExtraHeader.indexOf(':') > 0) {
			invite.addHeader(mExtraHeader.substring(0, mExtraHeader.indexOf(':')).trim(),
					mExtraHeader.substring(mExtraHeader.indexOf(':') + 1).trim());
		}
		if (sdp != null) {
			invite.setBody("application/sdp", sdp);
		}
		final boolean reInvite = mState == State.ACTIVE;
		if (!reInvite) {
			mInvite = invite;
		}
		mProvider.sendRequest(invite, new SipProvider.TransactionListener() {
			public void onResponse(Message response) {
				onInviteResponse(invite, response, reInvite);
			}

			public void onTimeout() {
				boolean timedOut;
				synchronized (Call.this) {
					timedOut = !reInvite && mState == State.OUTGOING;
					if (timedOut) {
						close();
					}
				}
				if (timedOut) {
					mListener.onCallTimeout(Call.this);
				}
			}
		});
	}

	/** The ACK of a 2xx: a request of its own; of any other final response: the INVITE's. */
	private void sendAck(Message invite, Message response, String sdp) {
		Message ack;
		if (response.getStatusLine().getCode() < 300) {
			ack = newRequest("ACK", invite.getCSeqNumber());
			ack.removeHeader("Contact");
		} else {
			ack = Message.newRequest("ACK", invite.getRequestUri());
			ack.addHeader("Via", invite.getHeader("Via"));
			ack.addHeader("From", invite.getHeader("From"));
			ack.addHeader("To", response.getHeader("To"));
			ack.addHeader("Call-ID", invite.getHeader("Call-ID"));
			ack.addHeader("CSeq", invite.getCSeqNumber() + " ACK");
		}
		if (sdp != null) {
			ack.setBody("application/sdp", sdp);
		}
		mProvider.sendMessage(ack);
	}

	private void onInviteResponse(Message invite, Message response, boolean reInvite) {
		int code = response.getStatusLine().getCode();
		String reason = response.getStatusLine().getReason();
		int hook = 0;
		Vector<String> contacts = new Vector<String>();
		synchronized (this) {
			if (code >= 300) {
				sendAck(invite, response, null);
			}
			if ((code == 401 || code == 407) && !mAuthTried && mPasswd != null && mState != State.CLOSED) {
				mAuthTried = true;
				mLocalCSeq++;
				String challenge = response.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
				sendInvite(invite.getBody(), code == 401 ? "Authorization" : "Proxy-Authorization",
						DigestAuthentication.authorize(challenge, "INVITE", mRemoteTarget, mUsername, mPasswd));
				return;
			}
			if (reInvite) {
				if (code >= 200 && code < 300) {
					sendAck(invite, response, null);
					mLocalSdp = invite.getBody();
					if (response.getBody() != null) {
						mRemoteSdp = response.getBody();
					}
					hook = 5;
				} else if (code >= 300) {
					hook = 6;
				}
			} else if (mState == State.CLOSED) {
				if (code >= 200 && code < 300) {
					// accepted after we hung up: confirm, then end it
					mRemoteTag = response.getToTag();
					sendAck(invite, response, null);
					mProvider.sendRequest(newRequest("BYE", ++mLocalCSeq), null);
				}
				return;
			} else if (mState != State.OUTGOING) {
				return;
			} else if (code < 200) {
				if (code == 100) {
					return;
				}
				if (response.getToTag() != null) {
					mRemoteTag = response.getToTag();
				}
				if (response.getBody() != null) {
					mRemoteSdp = response.getBody();
				}
				hook = 1;
			} else if (code < 300) {
				mRemoteTag = response.getToTag();
				if (response.getHeader("Contact") != null) {
					mRemoteTarget = NameAddress.parse(response.getHeader("Contact")).getUri();
				}
				if (response.getBody() != null) {
					mRemoteSdp = response.getBody();
				}
				mState = State.ACTIVE;
				if (mLocalSdp != null) {
					sendAck(invite, response, null);
				} else {
					mFinalResponse = response;
				}
				hook = 2;
			} else if (code < 400) {
				for (String contact : response.getHeaders("Contact")) {
					contacts.add(NameAddress.parse(contact).getUri());
				}
				mState = State.IDLE;
				mProvider.removeListener(this);
				hook = 3;
			} else {
				close();
				hook = 4;
			}
		}
		switch (hook) {
		case 1:
			mListener.onCallRinging(this, response);
			break;
		case 2:
			mListener.onCallAccepted(this, getRemoteSessionDescriptor(), response);
			break;
		case 3:
			mListener.onCallRedirection(this, reason, contacts, response);
			break;
		case 4:
			mListener.onCallRefused(this, reason, response);
			break;
		case 5:
			mListener.onCallReInviteAccepted(this, response.getBody(), response);
			break;
		case 6:
			mListener.onCallReInviteRefused(this, reason, response);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the ACK of an accepted INVITE that carried no offer, with the answer sdp.
	 */
	public synchronized void ackWithAnswer(String sdp) {
		if (mFinalResponse != null) {
			mLocalSdp = sdp;
			sendAck(mInvite, mFinalResponse, sdp);
			mFinalResponse = null;
		}
	}

	/**
	 * Sends a re-INVITE with sdp.
	 */
	public synchronized void modify(String contact, String sdp) {
		if (mState != State.ACTIVE) {
			return;
		}
		// In this stub the contact argument is ignored, so the re-INVITE carries the Contact built
		// from contactUrl; the library's modify puts the given contact in the re-INVITE.
		mLocalCSeq++;
		mAuthTried = false;
		sendInvite(sdp, null, null);
	}

	/**
	 * Sends a DTMF digit as SIP INFO (application/dtmf-relay), duration in ms.
	 */
	public synchronized void info(char c, int duration) {
		if (mState != State.ACTIVE) {
			return;
		}
		Message info = newRequest("INFO", ++mLocalCSeq);
		info.setBody("application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + duration + "\r\n");
		mProvider.sendRequest(info, null);
	}

	// Incoming call

	/**
	 * Waits for the next new INVITE.
	 */
	public synchronized void listen() {
		mCallId = null;
		mLocalTag = null;
		mRemoteTag = null;
		mLocalSdp = null;
		mRemoteSdp = null;
		mIncomingInvite = null;
		mState = State.LISTENING;
		mProvider.addListener(this);
	}

	public synchronized void ring(String sdp) {
		if (mState == State.INCOMING) {
			respond(mIncomingInvite, 180, "application/sdp", sdp);
		}
	}

	/**
	 * Answers the INVITE or re-INVITE that waits with 200 and sdp.
	 */
	public synchronized void accept(String sdp) {
		if (mIncomingInvite == null) {
			return;
		}
		mLocalSdp = sdp;
		respond(mIncomingInvite, 200, "application/sdp", sdp);
		if (mState == State.INCOMING) {
			mState = State.ACCEPTING;
		} else {
			mAwaitingReInviteAck = true;
		}
		mIncomingInvite = null;
	}

	public void busy() {
		refuse(486);
	}

	public synchronized void refuse(int code) {
		if (mIncomingInvite != null) {
			respond(mIncomingInvite, code, null, null);
			mIncomingInvite = null;
			if (mState == State.INCOMING) {
				close();
			}
		}
	}

	/**
	 * Redirects the incoming call to url (302).
	 */
	public synchronized void redirect(String url) {
		if (mState == State.INCOMING) {
			Message response = Message.newResponse(mIncomingInvite, 302, null, mLocalTag);
			response.addHeader("Contact", "<" + NameAddress.parse(url).getUri() + ">");
			mProvider.sendResponse(response);
			mIncomingInvite = null;
			mState = State.REDIRECTED;
		}
	}

	/**
	 * Ends the call as its state asks: CANCEL while calling, a refusal while ringing, BYE in a
	 * call; nothing once closed.
	 */
	public synchronized void hangup() {
		switch (mState) {
		case OUTGOING:
			Message cancel = Message.newRequest("CANCEL", mInvite.getRequestUri());
			cancel.addHeader("Via", mInvite.getHeader("Via"));
			cancel.addHeader("From", mInvite.getHeader("From"));
			cancel.addHeader("To", mInvite.getHeader("To"));
			cancel.addHeader("Call-ID", mCallId);
			cancel.addHeader("CSeq", mInvite.getCSeqNumber() + " CANCEL");
			mProvider.sendRequest(cancel, null);
			close();
			break;
		case INCOMING:
			refuse(603);
			break;
		case ACCEPTING:
		case ACTIVE:
			close();
			mProvider.sendRequest(newRequest("BYE", ++mLocalCSeq), new SipProvider.TransactionListener() {
				public void onResponse(Message response) {
					if (response.getStatusLine().getCode() >= 200) {
						mListener.onCallClosed(Call.this, response);
					}
				}

				public void onTimeout() {
				}
			});
			break;
		case LISTENING:
		case REDIRECTED:
			mState = State.IDLE;
			mProvider.removeListener(this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onReceivedMessage(SipProvider provider, Message request) {
		if (!request.isRequest()) {
			return false;
		}
		String method = request.getMethod();
		String callId = request.getHeader("Call-ID");
		int hook = 0;
		synchronized (this) {
			if (mState == State.LISTENING && method.equals("INVITE") && request.getToTag() == null) {
				mCallId = callId;
				mRemoteTag = request.getFromTag();
				mLocalTag = mProvider.newTag();
				mRemoteUri = NameAddress.parse(request.getHeader("From"));
				mLocalUri = NameAddress.parse(request.getHeader("To"));
				mRemoteTarget = request.getHeader("Contact") != null
						? NameAddress.parse(request.getHeader("Contact")).getUri() : mRemoteUri.getUri();
				mLocalCSeq = 1;
				mIncomingInvite = request;
				mRemoteSdp = request.getBody();
				mState = State.INCOMING;
				respond(request, 100, null, null);
				hook = 1;
			} else if (mCallId == null || !mCallId.equals(callId) || mState == State.LISTENING
					|| mState == State.IDLE || mRemoteTag != null && !mRemoteTag.equals(request.getFromTag())) {
				return false;
			} else if (method.equals("CANCEL")) {
				respond(request, 200, null, null);
				if (mState == State.INCOMING) {
					respond(mIncomingInvite, 487, null, null);
					mIncomingInvite = null;
					close();
					hook = 2;
				}
			} else if (method.equals("ACK")) {
				if (mState == State.ACCEPTING) {
					mState = State.ACTIVE;
					hook = 3;
				} else if (mAwaitingReInviteAck || mState == State.REDIRECTED) {
					mAwaitingReInviteAck = false;
					if (mState == State.REDIRECTED) {
						close();
					}
					hook = 3;
				}
			} else if (method.equals("BYE")) {
				respond(request, 200, null, null);
				if (mState == State.ACTIVE || mState == State.ACCEPTING) {
					close();
					hook = 4;
				}
			} else if (method.equals("INVITE")) {
				if (request.getBody() != null) {
					mRemoteSdp = request.getBody();
				}
				mIncomingInvite = request;
				hook = 5;
			} else if (method.equals("INFO")) {
				respond(request, 200, null, null);
			} else if (!onDialogRequest(request)) {
				respond(request, 501, null, null);
			}
		}
		switch (hook) {
		case 1:
			mListener.onCallIncoming(this, mLocalUri, mRemoteUri, request.getBody(), request);
			break;
		case 2:
			mListener.onCallCanceling(this, request);
			break;
		case 3:
			mListener.onCallConfirmed(this, request.getBody(), request);
			break;
		case 4:
			mListener.onCallClosing(this, request);
			break;
		case 5:
			mListener.onCallModifying(this, request.getBody(), request);
			break;
		default:
			onDialogRequestDone(request);
			break;
		}
		return true;
	}

	/**
	 * Another in-dialog request, taken under the call's lock; false to refuse it.
	 */
	protected boolean onDialogRequest(Message request) {
		return false;
	}

	/**
	 * After onDialogRequest, outside the lock: tells the listener.
	 */
	protected void onDialogRequestDone(Message request) {
	}

	@Override
	public String toString() {
		return "Call [" + mCallId + ", " + mState + "]";
	}
}
