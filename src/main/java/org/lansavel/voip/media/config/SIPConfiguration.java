/*
 * Returns one ISIPConfigurationParams, built on first use and cached statically. The choice
 * depends only on the register string from ConfigInterface, so a register change after the first
 * call is not seen.
 */
package org.lansavel.voip.media.config;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.ConfigInterface;

/**
 * Factory that returns correct SIPConfiguration instance.
 * 
 */
public class SIPConfiguration {

	private static ISIPConfigurationParams sSIPConfiguration = null;
	
	public static ISIPConfigurationParams get() {
		if (sSIPConfiguration == null) {
			sSIPConfiguration = init();
			MmxLog.d("SIPConfiguration: get: initialized " + sSIPConfiguration.getClass().getName());
		}
		return sSIPConfiguration;
	}
	
	private static synchronized ISIPConfigurationParams init() {
		ISIPConfigurationParams config;
		String register = ConfigInterface.getInstance().getRegister();
		// An exact, case-sensitive match selects the provider-specific parameters; anything else
		// uses the defaults.
		if (register.equals("isvoip.net")) {
			config = new InternetSolutionsSIPConfigurationParams();
		} else {
			config = new DefaultSIPConfigurationParams();
		}
		return config;
	}
}
