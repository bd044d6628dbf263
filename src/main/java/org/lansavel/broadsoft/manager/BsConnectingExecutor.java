package org.lansavel.broadsoft.manager;

/**
 * An executor that opens its own session with an account's details.
 */
abstract class BsConnectingExecutor extends BsExecutor {

	protected final String mUserId;
	protected final String mPassword;
	protected final String mHostAddress;
	protected final int mPort;

	BsConnectingExecutor(BroadsoftConfiguration configuration) {
		super();
		mUserId = configuration.getUserId();
		mPassword = configuration.getPassword();
		mHostAddress = configuration.getHostAddress();
		mPort = configuration.getPort();
	}
}
