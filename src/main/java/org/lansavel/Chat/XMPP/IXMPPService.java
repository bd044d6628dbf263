package org.lansavel.Chat.XMPP;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What a screen bound to XMPPService may ask of it. The service runs in the app's own process, so
 * the binder is the service's own object.
 */
public interface IXMPPService {

	/** Gets the callback told of the roster, presence and connection from now on. */
	void registerCallback(IXMPPServiceCallback callback) throws RemoteException;

	/** Asks jid to become a buddy: adds it to the roster and sends it a subscription request. */
	void inviteBuddy(String jid) throws RemoteException;

	/** The binder that XMPPService hands out. */
	abstract class Stub extends Binder implements IXMPPService {

		public static IXMPPService asInterface(IBinder binder) {
			return (IXMPPService) binder;
		}
	}
}
