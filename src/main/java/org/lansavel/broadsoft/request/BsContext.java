package org.lansavel.broadsoft.request;

import org.lansavel.broadsoft.BSUtils;

import android.content.Context;

/**
 * What the OCI client works with: the application context, for the directory store, and the
 * envelope of every request document.
 * <p>
 * A document holds one command: {@code <command xsi:type="TYPE" echo="ECHO">BODY</command>} in a
 * {@code BroadsoftDocument} with the session id. OCI requests echo their own type, so that the
 * reply, which repeats the echo, names the request it answers.
 */
public class BsContext {

	private static Context sContext;

	public static synchronized void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized boolean isInitialized() {
		return sContext != null;
	}

	public static synchronized Context getContext() {
		return sContext;
	}

	/**
	 * A request document; echo may be null.
	 */
	public static String document(String sessionId, String type, String echo, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<BroadsoftDocument protocol=\"OCI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<sessionId>" + BSUtils.escape(sessionId) + "</sessionId>"
				+ "<command xsi:type=\"" + type + "\"" + (echo != null ? " echo=\"" + echo + "\"" : "") + ">"
				+ body + "</command></BroadsoftDocument>";
	}

	/**
	 * An element with escaped text.
	 */
	public static String element(String name, String text) {
		return "<" + name + ">" + BSUtils.escape(text) + "</" + name + ">";
	}
}
