/*
 * Process-wide access point for VoIP settings. Every getter forwards to a static IConfig, which
 * must be installed through setInterface before any getter is called; otherwise the getter throws
 * a NullPointerException.
 */
package org.lansavel.voip;

public class ConfigInterface {
	
	// Available VoIP connection settings
	public static final int VOIP_WHENEVER_POSSIBLE = 1;
	public static final int VOIP_NEVER = 3;
	
	// Connection types allowed for VoIP
	public static final int VOIP_OVER_WIFI_OR_3G = 0;
	public static final int VOIP_OVER_WIFI_ONLY = 1;
	public static final int VOIP_OVER_3G_ONLY = 2;
	
	// Connect depending on the battery level
	public static final int VOIP_BATTERY_LEVEL = 2;
	
	/**
	 * Static, so every instance, including ones made with the public constructor, shares the same
	 * delegate.
	 */
	private static IConfig sConfig;
	private static ConfigInterface instance;

	public ConfigInterface() {
		super();
	}
	
	public static void setInterface(IConfig iConfig) {
		sConfig = iConfig;
	}
	
	/**
	 * Lazily creates one shared instance; the method is synchronized so two concurrent first calls
	 * cannot create two instances.
	 */
	public synchronized static ConfigInterface getInstance() {
		if(instance == null) {
			instance = new ConfigInterface();
		}
		return instance;
	}
	
	public int getVOIPAutoConnectVal() {
		return sConfig.getVOIPAutoConnectVal();
	}

	public boolean isTestingServerDomain() {
		return sConfig.isTestingServerDomain();
	}

	public String getRegisterUser() {
		return sConfig.getRegisterUser();
	}

	public String getPuid() {
		return sConfig.getPuid();
	}

	public String getRegisterPassword() {
		return sConfig.getRegisterPassword();
	}

	public String getProxy() {
		return sConfig.getProxy();
	}

	public String getRegister() {
		return sConfig.getRegister();
	}

	public String getRegisterPort() {
		return sConfig.getRegisterPort();
	}

	public boolean getGeneralMainMode() {
		return sConfig.getGeneralMainMode();
	}

	public int getVOIPAutoConnectEn() {
		return sConfig.getVOIPAutoConnectEn();
	}

	public int getVOIPAnyType() {
		return sConfig.getVOIPAnyType();
	}
	
}
