package org.lansavel.voip.sipua;

import org.lansavel.voip.zoolu.sip.address.NameAddress;

/**
 * Told how a registration ended: result is the status text, errorCode the SIP code.
 */
public interface SipRegisterAgentListener {

	void onUaRegistrationSuccess(SipRegisterAgent ra, NameAddress target, NameAddress contact, String result,
			int errorCode);

	void onUaRegistrationFailure(SipRegisterAgent ra, NameAddress target, NameAddress contact, String result,
			int errorCode);
}
