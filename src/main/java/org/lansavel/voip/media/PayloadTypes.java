/*
 * RTP payload type numbers the launcher matches against; dynamiciLBC is assigned at runtime, not
 * fixed.
 */
package org.lansavel.voip.media;

public class PayloadTypes {
	public static final int G711_ULAW = 0;
    public static final int GSM = 3;
    public static final int G711_ALAW = 8;
    public static final int G729 = 18;
    public static final int iLBC = 104;
    public static int dynamiciLBC;
	public static final int NA_TYPE = -1;      
}
