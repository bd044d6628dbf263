package org.lansavel.broadsoft.transaction;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;

/**
 * Listens on a session for as long as it is registered, for the events that the server pushes.
 * It registers its own tags with the session's parser.
 */
public abstract class SessionListener implements OCIParser.IOciEventListener {

	public abstract void registerListeners(OCIParser parser);

	public abstract void unregisterListeners(OCIParser parser);

	@Override
	public void onErrorReceived(BSError error) {
	}

	@Override
	public void onNonceReceived(String nonce) {
	}

	@Override
	public void onVersionReceived(String version) {
	}

	@Override
	public void onDocumentParsed(String tag) {
	}

	@Override
	public void onDocument() {
	}

	@Override
	public void onCommand(String tag, Parsable parsable) throws InterruptedException {
	}

	@Override
	public void onUserUidReceived(String userUid) {
	}
}
