package org.lansavel.Chat.XMPP;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The XMPP account: user name (without the domain), password, and the server's host and port,
 * which is also the account's domain. Kept in the default preferences, handed to the service in
 * its intent.
 */
public class XMPPSettings {

	public static final String USERNAME = "xmppUsername";
	public static final String PASSWORD = "xmppPassword";
	public static final String HOST = "xmppHost";
	public static final String PORT = "xmppPort";

	public final String username;
	public final String password;
	public final String host;
	public final int port;

	private XMPPSettings(String username, String password, String host, String port) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = Integer.parseInt(port);
	}

	/** The settings in the preferences, or null when any of the four is not set. */
	public static XMPPSettings getSettings(SharedPreferences preferences) {
		String username = preferences.getString(USERNAME, null);
		String password = preferences.getString(PASSWORD, null);
		String host = preferences.getString(HOST, null);
		String port = preferences.getString(PORT, null);
		if (username == null || password == null || host == null || port == null) {
			return null;
		}
		return new XMPPSettings(username, password, host, port);
	}

	/** The settings that putExtras put on an intent, or null. */
	public static XMPPSettings getSettings(Bundle extras) {
		if (extras == null || !extras.containsKey(USERNAME)) {
			return null;
		}
		return new XMPPSettings(extras.getString(USERNAME), extras.getString(PASSWORD), extras.getString(HOST),
				extras.getString(PORT));
	}

	public void putExtras(Intent intent) {
		intent.putExtra(USERNAME, username);
		intent.putExtra(PASSWORD, password);
		intent.putExtra(HOST, host);
		intent.putExtra(PORT, String.valueOf(port));
	}

	/** The account's own bare JID. */
	public String getJid() {
		return username + "@" + host;
	}
}
