/*
 * Immutable holder for the user id, password, host address and port that the executors read to
 * connect and log in. Its toString masks the password.
 */
package org.lansavel.broadsoft.manager;

/**
 * This class contains the details to identify and authenticate a broadsoft account
 */
public class BroadsoftConfiguration {
    private final String mUserId;
    private final String mPassword;
    private final String mHostAddress;
    private final int mPort;

    public BroadsoftConfiguration(final String userId, final String password,
            final String hostAddress, final int port) {
        super();
        mUserId = userId;
        mPassword = password;
        mHostAddress = hostAddress;
        mPort = port;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed mask, so logging this object does not print it.
        return "BroadsoftConfiguration [mUserId=" + mUserId
                + ", mPassword=" + "XXXXX"
                + ", mHostAddress=" + mHostAddress
                + ", mPort=" + mPort + "]";
    }

}
