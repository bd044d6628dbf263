/*
 * Fills four values from a ConfigInterface into an XML string by replacing the contents of its
 * autoPopUp, password, mainMode and enbl elements, writes the result to config.xml and returns it.
 */
package org.lansavel.menu;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

import android.content.Context;

public class ConfigXmlCreator {
	private static final boolean DEBUG = true;

	public static String createConfigXml(String inputXml, ConfigInterface config) {
		MmxLog.d("ConfigXmlCreator: createConfigXml: inputXml: ");
		int autoPopUp = config.getAutoPopUp();
		String callControlPwd = config.getCallControlPwd();
		boolean mainMode = config.getGeneralMainMode();
		String enbl = config.getEnbl();
		// Each greedy .* stops at line breaks, so an element must open and close on one line, and
		// two same-named elements on one line merge into one; the two string values go through
		// quoteReplacement so a dollar sign or backslash stays literal.
		String s = inputXml.replaceAll("<autoPopUp>.*</autoPopUp>", 
				"<autoPopUp>" + autoPopUp + "</autoPopUp>")
				.replaceAll("<password>.*</password>", Matcher.quoteReplacement("<password>" + callControlPwd + "</password>"))
				.replaceAll(
						"<mainMode>.*</mainMode>",
						"<mainMode>" + (mainMode ? 1 : 0) + "</mainMode>")
				.replaceAll("<enbl>.*</enbl>", Matcher.quoteReplacement("<enbl>" + enbl + "</enbl>"));
		
		Writer fw;
		try {
			// The app's own files: the document holds the password.
			fw = new OutputStreamWriter(ApplicationContext.get().openFileOutput("config.xml", Context.MODE_PRIVATE));
			fw.write(s);
			fw.flush();
			fw.close();

		} catch (IOException e) {
			// A failed write is only printed; the filled string is still returned.
			e.printStackTrace();
		}
		return s;
	}	
}
