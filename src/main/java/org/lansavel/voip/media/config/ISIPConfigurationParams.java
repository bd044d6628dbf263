package org.lansavel.voip.media.config;

/**
 * SIPConfiguration picks the implementation from the registrar; the default returns true.
 */
public interface ISIPConfigurationParams {

    // Workaround for a protocol issues with some SIP providers.
    public boolean getNoRingbackWorkaround();
}
