/*
 * Writes the raw bytes of each frame to a file, then passes the frame on down the chain. The file
 * is opened once in the constructor; if that fails the stream stays null and handle() only
 * forwards. stop() flushes the file to storage and closes it.
 */
package org.lansavel.voip.media.impl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.MediaData;

public class LoggingMediaDataHandler extends ChainedMediaDataHandler implements AudioEngineComponent {

	private FileOutputStream mFileOutputStream;
	
	public LoggingMediaDataHandler(String filename) {
		try {
			// The false flag truncates any existing file instead of appending.
			mFileOutputStream = new FileOutputStream(filename, false);
		} catch (FileNotFoundException e) {
			MmxLog.e("LoggingMediaDataHandler: LoggingMediaDataHandler: "+e.toString());
			e.printStackTrace();
		}		
	}
	
	@Override
	public void start() throws Exception {

	}
	
	@Override
	public void handle(MediaData data) throws Exception {
		// Log the data
		try {
			if(null != mFileOutputStream) {
				// Writes only the frame's valid bytes, from its offset for its length.
				mFileOutputStream.write(data.getByteData(), data.getOffset(),
					data.getLength());
			}
		} catch (IOException e) {
			// A write failure is logged and the frame is still passed on.
			MmxLog.e(e, "LoggingMediaDataHandler: handle: error writing to file");
		}
		// Then pass the data along
		pass(data);
	}

	@Override
	public void stop() {
		// Close the file
		if(null != mFileOutputStream) {
			try {
				// Forces the written data to storage before closing, and closes even if that fails.
				try {
					mFileOutputStream.getFD().sync();
				} finally {
					mFileOutputStream.close();
				}
			} catch (IOException e) {
				MmxLog.e(e, "LoggingMediaDataHandler: close: error while closing");
			}
		}
	}
}
