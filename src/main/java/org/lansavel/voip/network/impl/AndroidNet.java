package org.lansavel.voip.network.impl;

import java.lang.reflect.Method;

/**
 * The platform's native network system of old Android releases, reached by reflection; absent
 * elsewhere, where getOSNetworkSystem() throws.
 */
public class AndroidNet {

	/** The native network system. */
	public static class OSNetworkSystem {
		private final Object mSystem;

		OSNetworkSystem(Object system) {
			mSystem = system;
		}

		public void oneTimeInitialization(boolean jcl_supports_ipv6) throws Exception {
			mSystem.getClass().getMethod("oneTimeInitialization", boolean.class).invoke(mSystem, jcl_supports_ipv6);
		}
	}

	public static OSNetworkSystem getOSNetworkSystem() throws Exception {
		Class<?> c = Class.forName("org.apache.harmony.luni.platform.OSNetworkSystem");
		Method getter = c.getMethod("getOSNetworkSystem");
		return new OSNetworkSystem(getter.invoke(null));
	}
}
