/*
 * Adapts the db config singleton to the voip IConfig interface. Each getter answers by calling the
 * same-named method on that singleton.
 */
package org.lansavel.customer;

import org.lansavel.db.ConfigInterface;
import org.lansavel.voip.IConfig;

public class VoipConfig implements IConfig {

	/**
	 * Taken once in the constructor. Every getter reads through this reference at call time, so
	 * the adapter holds no settings of its own.
	 */
	private ConfigInterface mConfig;
	
	public VoipConfig()
	{
		mConfig = ConfigInterface.getInstance();
	}
	
	@Override
	public int getVOIPAutoConnectVal() {
		return mConfig.getVOIPAutoConnectVal();
	}
	
	@Override
	public boolean isTestingServerDomain() {
		return mConfig.isTestingServerDomain();
	}
	@Override
	public String getRegisterUser() {
		return mConfig.getRegisterUser();
	}
	@Override
	public String getPuid() {
		return mConfig.getPuid();
	}
	@Override
	public String getRegisterPassword() {
		return mConfig.getRegisterPassword();
	}
	@Override
	public String getProxy() {
		return mConfig.getProxy();
	}
	@Override
	public String getRegister() {
		return mConfig.getRegister();
	}
	@Override
	public String getRegisterPort() {
		return mConfig.getRegisterPort();
	}

	@Override
	public boolean getGeneralMainMode() {
		return mConfig.getGeneralMainMode();
	}

	@Override
	public int getVOIPAutoConnectEn() {
		return mConfig.getVOIPAutoConnectEn();
	}
	
	@Override
	public int getVOIPAnyType() {
		return mConfig.getVOIPAnyType();
	}

}
