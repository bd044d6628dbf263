/*
 * Declares one callback that updates a contact from a caller and label.
 */
package org.lansavel.voip;

import android.content.Context;

public interface VoIPDummyContacter {
	void updateContact(Context context, String caller, String label);
}
