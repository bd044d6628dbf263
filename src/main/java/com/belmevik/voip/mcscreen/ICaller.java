package com.belmevik.voip.mcscreen;

/**
 * Implemented by whatever decides whether call audio goes to the speaker.
 */
public interface ICaller {

	/**
	 * Get whether the audio should use the speaker or not.
	 * 
	 * @return whether the audio should use the speaker or not.
	 */
	boolean getSpeakerOn();
}
