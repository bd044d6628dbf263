/*
 * Brings up the voip layer and XMPP login settings once a positive customer number is configured.
 * initialize reads that number from the db config singleton and, on its first pass that gets one,
 * installs a caller on Caller and a LAN client, error handler and dummy contacter on the static
 * Receiver. Before refreshing voip state it seeds XMPP preferences from the first stored presence
 * account. A static flag makes later calls skip all of this.
 */
package org.lansavel.customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Vector;

import org.lansavel.Chat.XMPP.XMPPSettings;
import org.lansavel.db.PresencePOJO;
import org.lansavel.menu.AlertAcitivity;
import org.lansavel.menu.AppState;
import org.lansavel.menu.MMXCaller;
import org.lansavel.menu.MMXDummyContacter;
import org.lansavel.menu.MMXLanClient;
import org.lansavel.menu.ServerNotification;
import org.lansavel.phoneListener.Caller;
import org.lansavel.util.ApplicationContext;
import org.lansavel.voip.ConfigInterface;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.VoipErrorHandler;

/**
 * Starts the voip once the customer number is available.
 */
public class CustomerFirstTimeInitializer{

	/**
	 * Set only after the whole setup block finishes, so an exception partway through leaves it
	 * false and a later call retries from the start.
	 */
	private static boolean initialized = false;
	

	public static void initialize(){
		
		// Needs the context before anything else
		org.lansavel.voip.ApplicationContext.set(org.lansavel.util.ApplicationContext
				.get());
	
		ConfigInterface.setInterface(new VoipConfig());
		
		org.lansavel.db.ConfigInterface config = org.lansavel.db.ConfigInterface.getInstance();

		String customerNumber = config.getCustomerNumber();

		// Integer.parseInt throws NumberFormatException for a null or non-numeric number. A value
		// of 0 or below skips setup without setting the flag, so initialize can be called again
		// once a real number is stored.
		if (initialized == false && Integer.parseInt(customerNumber) > 0) {
			
			org.lansavel.voip.ApplicationContext
			.set(org.lansavel.util.ApplicationContext.get());
	
			ConfigInterface.setInterface(new VoipConfig());
			
			Caller.setCallable(new MMXCaller());
			
			AppState appState = AppState.getInstance();
	
			// Send notification to the server only once
			if (! appState.getFirstRun() )
			{
				(new ServerNotification(ServerNotification.TYPE_APP_INSTALL, ServerNotification.VALUE_DEFAULT)).send();
				// The flag is set and committed right after the send, and commit persists it, so
				// later runs take the false branch and do not send the install notification again.
				appState.setFirstRun();
				appState.commit();
			}
	
			Context context = ApplicationContext.get();
			org.lansavel.db.ConfigInterface.getInstance();
			Receiver.setLanClient(new MMXLanClient(context));
			
			// Set up the error handler
				Receiver.setVoipErrorHandler(new VoipErrorHandler() {
					@Override
					public void handleError(int errorCode) {
						Intent intent = new Intent(ApplicationContext.get(),
								AlertAcitivity.class);
						// Android requires this flag when an activity is started from the
						// application context rather than from an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The numeric code travels as a string extra, e.g. 503 becomes "503".
						String errMsg = String.valueOf(errorCode);
						intent.putExtra(AlertAcitivity.EXTRA_ERROR_CODE, errMsg);
						ApplicationContext.get().startActivity(intent);
						return;
					}	
				
					@Override
					public boolean handle503() {
						// Returns false in every case, reporting a 503 as not handled here.
						return false;
					}
				});
			
			// Passing false keeps any XMPP username already saved in preferences.
			initXmppCredentials(false);

			Receiver.refreshVoipState();
			
			// Hook dummy voiperer

			MMXDummyContacter dummyContacter = new MMXDummyContacter(
					ApplicationContext.get());

			Receiver.setVoIPDummyContacter(dummyContacter);
			
			initialized = true;
		}
	}
	
	
	/**
	 * With replace false, this returns as soon as a username key exists. Otherwise it overwrites
	 * username, password, host and port from the first presence entry. An empty presence list
	 * writes nothing.
	 */
	public static void initXmppCredentials(boolean replace) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ApplicationContext.get());
		
		if (!replace) { // keep existing credentials
			if (sp.contains(XMPPSettings.USERNAME)) {
				return;
			}
		}

		/*
		 * Getting here means no xmpp username OR force overwrite let's put
		 * defaults in
		 */

		SharedPreferences.Editor editor = sp.edit();
		org.lansavel.db.ConfigInterface iConfig = org.lansavel.db.ConfigInterface
				.getInstance();
		Vector<PresencePOJO> presence = iConfig.getPresence();

		if (presence.size() > 0) {
			PresencePOJO account = presence.get(0);
			String xmppPass = account.password;
			String xmppServer = account.server;
			String xmppUser = account.username;
			String port = account.port;

			// Keeps only the part before '@', so "u1@srv" becomes "u1". A name starting with '@'
			// gives index 0, fails the test and is stored unchanged.
			if (xmppUser.indexOf('@') > 0) {
				int index = xmppUser.indexOf('@');
				xmppUser = xmppUser.substring(0, index);
			}

			editor.putString(XMPPSettings.USERNAME, xmppUser);
			editor.putString(XMPPSettings.PASSWORD, xmppPass);
			editor.putString(XMPPSettings.HOST, xmppServer);
			editor.putString(XMPPSettings.PORT, port);

			// commit writes synchronously, so the values are in place when this method returns.
			editor.commit();

		}
	}
}
