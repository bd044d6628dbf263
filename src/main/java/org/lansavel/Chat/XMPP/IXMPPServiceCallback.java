package org.lansavel.Chat.XMPP;

import android.os.RemoteException;

/**
 * Told by XMPPService of what changes: the buddies and their presence, the connection, the own
 * presence and status, and errors. Called on the service's threads.
 */
public interface IXMPPServiceCallback {

	void update() throws RemoteException;

	/** A buddy was added (isNewContact) or changed, its presence among it. */
	void updateContact(Contact contact, boolean isNewContact) throws RemoteException;

	/** The whole roster, as the server gave it. */
	void invalidateContacts(Roster roster) throws RemoteException;

	void invalidateAvatars() throws RemoteException;

	void invalidate() throws RemoteException;

	void connectionMode(XMPPConnectionMode connectionMode) throws RemoteException;

	void ownStatusUpdate(String newStatus) throws RemoteException;

	void ownPresenceUpdate(XMPPPresenceMode newPresence) throws RemoteException;

	void changedSettings(XMPPSettings xmppSettings) throws RemoteException;

	void updateAvatar(String jid) throws RemoteException;

	void ownAvatarUpdate() throws RemoteException;

	void receivedError(String errorMsg) throws RemoteException;

	/** The base of a callback that a screen hands to the service. */
	abstract class Stub implements IXMPPServiceCallback {
	}
}
