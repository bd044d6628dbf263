/*
 * Settings supplier that ConfigInterface forwards to: server registration credentials and VoIP
 * auto-connect options.
 */
package org.lansavel.voip;

public interface IConfig {
	
	boolean isTestingServerDomain();
	String getRegisterUser();
	String getPuid();
	String getRegisterPassword();
	String getProxy();
	String getRegister();
	String getRegisterPort();
	boolean getGeneralMainMode();
	int getVOIPAutoConnectVal();
	int getVOIPAutoConnectEn();
	int getVOIPAnyType();

}
