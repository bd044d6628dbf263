/*
 * Hands out one per-device IAudioConfigurationParams, created on first request and cached in a
 * static field. get() builds it through init(), which maps DeviceDetector's device type to a
 * subclass of DefaultAudioConfigurationParams. Device types without their own case fall back to
 * the defaults.
 */
package org.lansavel.voip.media.config;

import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;

/**
 * Factory that returns correct IAudioConfigurationParams instance for the current device.
 * 
 */
public class AudioConfiguration {

	private static IAudioConfigurationParams sAudioConfiguration = null;
	
	public static IAudioConfigurationParams get() {
		if (sAudioConfiguration == null) {
			sAudioConfiguration = init();
			MmxLog.d("AudioConfiguration: get: initialized " + sAudioConfiguration.getClass().getName());
		}
		return sAudioConfiguration;
	}
	
	private static synchronized IAudioConfigurationParams init() {
		IAudioConfigurationParams params;
		switch(DeviceDetector.getDeviceType()) {
			case SAMSUNG_GALAXY_S_LINE:
				params = new SamsungGalaxySAudioConfigurationParams();
				break;
			case HTC_HERO:
				params = new HtcHeroAudioConfigurationParams();
				break;
			case HTC_DESIRE_HD:
				params = new HtcHDAudioConfigurationParams();
				break;
			case MOTOROLA_MILESTONE_DROID:
				params = new MotorolaMileStoneDroidParams();
				break;
			default:
				params = new DefaultAudioConfigurationParams();
				break;
		}
		return params;
	}
}
