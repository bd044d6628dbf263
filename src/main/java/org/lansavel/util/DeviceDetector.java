/*
 * Classifies the handset once from its lowercased manufacturer and model and caches the result for
 * later calls; the first matching rule wins, so the order of the checks matters.
 */
package org.lansavel.util;

import android.os.Build;

/**
 * Tells which of the handsets that need their own audio or layout settings this is.
 */
public class DeviceDetector {

	public enum DeviceType {
		DEFAULT, SAMSUNG_GALAXY_S_LINE, HTC_HERO, HTC_DESIRE_HD, MOTOROLA_MILESTONE_DROID, XPERIA
	}

	private static DeviceType sType;

	public static synchronized DeviceType getDeviceType() {
		// Detection runs lazily under the class lock, so concurrent first callers detect only
		// once; String.valueOf turns a null Build field into "null" instead of throwing.
		if (sType == null) {
			sType = detect(String.valueOf(Build.MANUFACTURER).toLowerCase(),
					String.valueOf(Build.MODEL).toLowerCase());
			MmxLog.d("DeviceDetector: getDeviceType: " + sType);
		}
		return sType;
	}

	private static DeviceType detect(String manufacturer, String model) {
		if (manufacturer.contains("samsung") && (model.startsWith("gt-i900") || model.startsWith("sgh-i897")
				|| model.startsWith("sgh-t959") || model.startsWith("sch-i500") || model.contains("galaxy s"))) {
			return DeviceType.SAMSUNG_GALAXY_S_LINE;
		}
		if (manufacturer.contains("htc") && model.contains("hero")) {
			return DeviceType.HTC_HERO;
		}
		if (manufacturer.contains("htc") && model.contains("desire hd")) {
			return DeviceType.HTC_DESIRE_HD;
		}
		if (manufacturer.contains("motorola") && (model.contains("milestone") || model.contains("droid"))) {
			return DeviceType.MOTOROLA_MILESTONE_DROID;
		}
		// Unlike the rules above, either test is enough here, so any phone whose manufacturer
		// contains "sony" counts, whatever its model.
		if (manufacturer.contains("sony") || model.contains("xperia")) {
			return DeviceType.XPERIA;
		}
		return DeviceType.DEFAULT;
	}
}
