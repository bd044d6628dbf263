/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

import java.util.Vector;

/**
 * An "m=" line: m=media port transport formats.
 */
public class MediaField {

	private final String mMedia;
	private final int mPort;
	private final int mPorts;
	private final String mTransport;
	private final Vector<String> mFormats;

	public MediaField(String media, int port, int ports, String transport, String formats) {
		this(media, port, ports, transport, split(formats));
	}

	public MediaField(String media, int port, int ports, String transport, Vector<String> formats) {
		mMedia = media;
		mPort = port;
		mPorts = ports;
		mTransport = transport;
		mFormats = new Vector<String>(formats);
	}

	private static Vector<String> split(String formats) {
		Vector<String> list = new Vector<String>();
		for (String format : formats.trim().split("\\s+")) {
			if (format.length() > 0) {
				list.add(format);
			}
		}
		return list;
	}

	static MediaField parse(String text) {
		String[] p = text.trim().split("\\s+", 4);
		String[] port = p[1].split("/");
		return new MediaField(p[0], Integer.parseInt(port[0]), port.length > 1 ? Integer.parseInt(port[1]) : 0,
				p.length > 2 ? p[2] : "RTP/AVP", p.length > 3 ? p[3] : "");
	}

	public String getMedia() {
		return mMedia;
	}

	public int getPort() {
		return mPort;
	}

	public String getFormats() {
		StringBuilder sb = new StringBuilder();
		for (String format : mFormats) {
			sb.append(sb.length() > 0 ? " " : "").append(format);
		}
		return sb.toString();
	}

	public Vector<String> getFormatList() {
		return new Vector<String>(mFormats);
	}

	@Override
	public String toString() {
		return "m=" + mMedia + " " + mPort + (mPorts > 1 ? "/" + mPorts : "") + " " + mTransport + " " + getFormats() + "\r\n";
	}
}
