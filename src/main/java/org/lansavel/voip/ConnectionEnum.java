package org.lansavel.voip;

/**
 * The data link in use, or NONE when neither is up.
 */
public enum ConnectionEnum {
    DATA_CONNECTION_WIFI,       // sometimes called WLAN
    DATA_CONNECTION_3G,         // cellular data
    DATA_CONNECTION_NONE,
    ;
}
