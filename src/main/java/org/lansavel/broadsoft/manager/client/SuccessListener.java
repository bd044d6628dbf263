package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.BSError;

/**
 * Told how a BroadSoft request ended.
 */
public interface SuccessListener {

	void onSuccess();

	void onError(BSError error);
}
