package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.Person;

/**
 * Told of each change to the personal phone list that the server confirmed.
 */
public interface PbxModifyListener extends ConnectedListener {

	void onContactAdded(Person person);

	void onContactDeleted(String name);

	void onContactModified(String name, String newName, String number);
}
