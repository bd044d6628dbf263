/*
 * Buffers text in memory; commmit() overwrites the file at the path with all the text logged so
 * far, since the buffer is never cleared.
 */
package org.lansavel.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Collects text and writes it to a file on commmit().
 */
public class LoggingDataFile {

	private final String mPath;
	private final StringBuilder mData = new StringBuilder();

	public LoggingDataFile(String path) {
		mPath = path;
	}

	public void log(String text) {
		mData.append(text);
	}

	public void commmit() throws IOException {
		FileWriter writer = new FileWriter(mPath);
		try {
			writer.write(mData.toString());
		} finally {
			writer.close();
		}
	}
}
