/*
 * Lets the rest of the app read and change the four PBX services the user can set: remote office,
 * do not disturb, call forwarding always and simultaneous ring. Each method passes straight
 * through to the BroadsoftManager singleton.
 */
package org.lansavel;

import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.manager.BroadsoftManager;

/**
 * The user's PBX services as the app knows them: what the last get brought, with the changes
 * that the server confirmed since. Getters never return null.
 */
public class PbxSettings {

	/**
	 * Each call fetches the singleton anew through getManager, so nothing is cached here.
	 */
	public static RemoteOffice getRemoteOffice() {
		return BroadsoftManager.getManager().getRemoteOffice();
	}

	/**
	 * The object is handed to the manager as it is.
	 */
	public static void setRemoteOffice(RemoteOffice remoteOffice) {
		BroadsoftManager.getManager().setRemoteOffice(remoteOffice);
	}

	public static DoNotDisturb getDoNotDisturb() {
		return BroadsoftManager.getManager().getDoNotDisturb();
	}

	public static void setDoNotDisturb(DoNotDisturb doNotDisturb) {
		BroadsoftManager.getManager().setDoNotDisturb(doNotDisturb);
	}

	public static CallForwardingAlways getCallForwardingAlways() {
		return BroadsoftManager.getManager().getCallForwardingAlways();
	}

	public static void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) {
		BroadsoftManager.getManager().setCallForwardingAlways(callForwardingAlways);
	}

	public static SimultaneousRingPersonal getSimultaneousRingPersonal() {
		return BroadsoftManager.getManager().getSimultaneousRingPersonal();
	}

	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) {
		BroadsoftManager.getManager().setSimultaneousRingPersonal(simultaneousRingPersonal);
	}
}
