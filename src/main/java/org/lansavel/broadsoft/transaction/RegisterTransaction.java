/*
 * Logs in and registers a session in two rounds. The first RegisterAuthentication document is sent
 * with an empty signed password. The "responseAuthentication" reply brings a nonce, which is
 * stored by onNonceReceived. The password signed with that nonce is then sent. The
 * "acknowledgement" reply's userUid, stored by onUserUidReceived, is put on the session before the
 * transaction terminates.
 */
package org.lansavel.broadsoft.transaction;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.document.RegisterAuthenticationDocument;

/**
 * Logs in and registers a session in two rounds: the registration without a password gets a
 * nonce ("responseAuthentication"), the one with the signed password gets the user's uid
 * ("acknowledgement"), which the session keeps.
 */
public class RegisterTransaction extends Transaction {

	private static final String RESPONSE_AUTHENTICATION = "responseAuthentication";
	private static final String ACKNOWLEDGEMENT = "acknowledgement";

	private final String mPassword;
	private final RegisterAuthentication.UserType mUserType;
	/**
	 * The nonce and uid are volatile because they are written from parser callbacks and read when
	 * the reply message is handled.
	 */
	private volatile String mNonce;
	private volatile String mUserUid;

	public RegisterTransaction(int id, ITransactionListener listener, String password,
			RegisterAuthentication.UserType userType) {
		super(id, listener);
		mPassword = password;
		mUserType = userType;
	}

	@Override
	protected void declareListeners() {
		saveTagForRegistration(RESPONSE_AUTHENTICATION);
		saveTagForRegistration(ACKNOWLEDGEMENT);
	}

	@Override
	void execute() {
		super.execute();
		if (mListener != null) {
			mListener.onProcessing(this);
		}
		// The first round has no signed password. The document also always carries an empty
		// session id, because RegisterAuthenticationDocument passes "" itself.
		send(new RegisterAuthenticationDocument("", mUserType, mSession.getUserId()).build());
		loopMessages();
	}

	@Override
	public void onNonceReceived(String nonce) {
		mNonce = nonce;
	}

	@Override
	public void onUserUidReceived(String userUid) {
		mUserUid = userUid;
	}

	@Override
	protected void onMessage(TransactionMessage message) {
		step(message);
		// OCIParser reports a nonce inside a command before that command ends, so mNonce already
		// holds the nonce from this reply when the signed password is computed.
		if (RESPONSE_AUTHENTICATION.equals(message.getTag())) {
			send(new RegisterAuthenticationDocument(BSUtils.calcNonce(mPassword, mNonce), mUserType,
					mSession.getUserId()).build());
		} else if (ACKNOWLEDGEMENT.equals(message.getTag())) {
			// The uid is stored on the session before terminate, so anything that reacts to the
			// termination already sees it.
			mSession.setUserUid(mUserUid);
			terminate();
		}
	}
}
