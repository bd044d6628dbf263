/*
 * SIP parameters SIPConfiguration picks for one specific register value; the override returns
 * true, as the defaults do.
 */
package org.lansavel.voip.media.config;

public class InternetSolutionsSIPConfigurationParams extends DefaultSIPConfigurationParams {

	@Override
	public boolean getNoRingbackWorkaround() {
		return true;
	}
}
