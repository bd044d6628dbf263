package org.lansavel.voip.media;

import org.lansavel.voip.media.old.AbstractMediaLauncher;
import org.lansavel.voip.zoolu.tools.Log;

/**
 * Produces instances of a media launcher which can be used to
 * run or launch media transmission and reception.
 */
public class MediaLauncherFactory {

	/**
	 * Class constructor.
	 */
	public MediaLauncherFactory() {
	}
	
	/**
	 * Creates a new media launcher.
	 * 
	 * @param media_launcher_type
	 * 			selects the launcher instance
	 * 
	 * @param local_port
	 *            specifies the local UDP port
	 * 
	 * @param remote_addr
	 *            specifies the remote host address
	 * 
	 * @param remote_port
	 *            specifies the remote host UDP port
	 * 
	 */
	public static AbstractMediaLauncher newMediaLauncher(MediaLauncherType media_launcher_type,
			int local_port, String remote_addr, int remote_port,
			int direction, String audiofile_in, String audiofile_out,
			int sample_rate, int sample_size, int frame_size, Log logger,
			int payload_type, boolean incomingMode, int callID ) {
		// The ARCHIVE type returns null, so callers must be ready for that.
		AbstractMediaLauncher ret = null;
		
		// A null media_launcher_type throws NullPointerException here.
		switch (media_launcher_type) {
			case ARCHIVE:
				// Do nothing
				break;
			
			case MMX:
				ret = new MmxMediaLauncher(local_port, remote_addr,
						remote_port, sample_rate, frame_size, payload_type,
						incomingMode, callID);
				break;
	
			// Any type added to the enum later but not handled here fails with
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException();
		}
		
		return ret;
	}

	public enum MediaLauncherType {
		ARCHIVE, MMX
	}
}
