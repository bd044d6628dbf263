/*
 * SIP settings used for any register not matched in SIPConfiguration; the ringback workaround is
 * on.
 */
package org.lansavel.voip.media.config;

public class DefaultSIPConfigurationParams implements ISIPConfigurationParams {

    public boolean getNoRingbackWorkaround() {
	return true;
    }

}
