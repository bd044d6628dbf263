package org.lansavel.db;

/**
 * One presence (XMPP) account of the configuration.
 */
public class PresencePOJO {

	public String username;
	public String password;
	public String server;
	public String port;
}
