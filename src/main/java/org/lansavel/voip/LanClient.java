/*
 * Three boolean queries a client answers about alerts, WLAN use and registration notifications.
 */
package org.lansavel.voip;

public interface LanClient
{
    public boolean showWiFiSignalStrengthAlert();
    public boolean onWlan();
    public boolean showRegisterNotfications();
}
