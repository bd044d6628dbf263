/*
 * Receives integer error codes; handle503 returns a boolean for that status.
 */
package org.lansavel.voip;

public interface VoipErrorHandler {
	void handleError(int code) ;

	boolean handle503();
}
