/*
 * Answers network questions for the VoIP layer: whether the device is on a usable Wi-Fi
 * connection, plus two notification switches that always return true.
 */
package org.lansavel.menu;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.lansavel.voip.LanClient;

public class MMXLanClient implements LanClient {

	private Context context;
	
	public MMXLanClient(Context context) {
		this.context = context;
		
	}
	
	
	/**
	 * True only when Wi-Fi is enabled and the current connection reports a non-zero IPv4 address,
	 * meaning an address has been assigned.
	 */
	public boolean onWlan() {
		boolean ret = false;
    	WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wi = wm.getConnectionInfo();
    	if (wi != null 
    		&& wi.getIpAddress() != 0 
    		&& wm.isWifiEnabled()) {
			ret = true;			
		}    	    	   
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.lansavel.voip.LanClient#showRegisterNotfications()
	 */
	public boolean showRegisterNotfications(){
		return true;		
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.lansavel.voip.LanClient#showWiFiSignalStrengthAlert()
	 */
	public boolean showWiFiSignalStrengthAlert() { 
		return true;
	}	

}
