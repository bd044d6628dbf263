package org.lansavel.menu;

import java.io.FileWriter;
import java.io.IOException;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.MmxLog;

public class ConfigXmlCreator {
	private static final boolean DEBUG = true;

	public static String createConfigXml(String inputXml, ConfigInterface config) {
		MmxLog.d("ConfigXmlCreator: createConfigXml: inputXml: ");
		int autoPopUp = config.getAutoPopUp();
		String callControlPwd = config.getCallControlPwd();
		boolean mainMode = config.getGeneralMainMode();
		String enbl = config.getEnbl();
		String s = inputXml.replaceAll("<autoPopUp>.*</autoPopUp>", 
				"<autoPopUp>" + autoPopUp + "</autoPopUp>")
				.replaceAll("<password>.*</password>", "<password>" + callControlPwd + "</password>")
				.replaceAll(
						"<mainMode>.*</mainMode>",
						"<mainMode>" + (mainMode ? 1 : 0) + "</mainMode>")
				.replaceAll("<enbl>.*</enbl>", "<enbl>" + enbl + "</enbl>");
		
		FileWriter fw;
		try {
			fw = new FileWriter("sdcard/config.xml");
			fw.write(s);
			fw.flush();
			fw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}	
}
