/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

import java.util.Vector;

/**
 * A session description (RFC 4566): origin, session name, connection, time, session attributes
 * and media descriptions. toString() is the SDP text.
 */
public class SessionDescriptor {

	private OriginField mOrigin;
	private SessionNameField mSessionName = new SessionNameField("-");
	private ConnectionField mConnection;
	private TimeField mTime = new TimeField();
	private final Vector<AttributeField> mAttributes = new Vector<AttributeField>();
	private final Vector<MediaDescriptor> mMedia = new Vector<MediaDescriptor>();

	public SessionDescriptor() {
		mOrigin = new OriginField("-", "0", "0", "0.0.0.0");
	}

	/**
	 * A new session of owner at address.
	 */
	public SessionDescriptor(String owner, String address) {
		String user = owner;
		if (user.startsWith("sip:")) {
			user = user.substring(4);
		}
		if (user.indexOf('@') >= 0) {
			user = user.substring(0, user.indexOf('@'));
		}
		String id = String.valueOf(System.currentTimeMillis() / 1000);
		mOrigin = new OriginField(user.length() > 0 ? user : "-", id, id, address);
		mSessionName = new SessionNameField("Session SIP/SDP");
		mConnection = new ConnectionField("IP4", address);
	}

	public SessionDescriptor(OriginField origin, SessionNameField sessionName, ConnectionField connection, TimeField time) {
		mOrigin = origin;
		mSessionName = sessionName;
		mConnection = connection;
		mTime = time;
	}

	/**
	 * Parses SDP text, such as another descriptor's; null gives an empty descriptor.
	 */
	public SessionDescriptor(String text) {
		this();
		MediaField media = null;
		Vector<AttributeField> attributes = mAttributes;
		for (String line : (text != null ? text : "").split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=') {
				continue;
			}
			String value = line.substring(2).trim();
			switch (line.charAt(0)) {
			case 'o':
				mOrigin = OriginField.parse(value);
				break;
			case 's':
				mSessionName = new SessionNameField(value);
				break;
			case 'c':
				if (media == null) {
					mConnection = ConnectionField.parse(value);
				}
				break;
			case 't':
				mTime = new TimeField(value);
				break;
			case 'm':
				if (media != null) {
					mMedia.add(new MediaDescriptor(media, attributes));
				}
				media = MediaField.parse(value);
				attributes = new Vector<AttributeField>();
				break;
			case 'a':
				attributes.add(AttributeField.parse(value));
				break;
			default:
				break;
			}
		}
		if (media != null) {
			mMedia.add(new MediaDescriptor(media, attributes));
		}
	}

	public OriginField getOrigin() {
		return mOrigin;
	}

	public void setOrigin(OriginField origin) {
		mOrigin = origin;
	}

	public void setOrigin(String userName, String sessionId, String sessionVersion, String address) {
		mOrigin = new OriginField(userName, sessionId, sessionVersion, address);
	}

	public SessionNameField getSessionName() {
		return mSessionName;
	}

	public void setSessionName(SessionNameField sessionName) {
		mSessionName = sessionName;
	}

	public ConnectionField getConnection() {
		return mConnection;
	}

	public void setConnection(ConnectionField connection) {
		mConnection = connection;
	}

	public TimeField getTime() {
		return mTime;
	}

	public void setTime(TimeField time) {
		mTime = time;
	}

	public void addAttribute(AttributeField attribute) {
		mAttributes.add(attribute);
	}

	public AttributeField getAttribute(String name) {
		for (AttributeField attribute : mAttributes) {
			if (attribute.getAttributeName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasAttribute(String name) {
		return getAttribute(name) != null;
	}

	public void removeAttributes() {
		mAttributes.clear();
	}

	public void addMedia(MediaField media, AttributeField attribute) {
		Vector<AttributeField> attributes = new Vector<AttributeField>();
		attributes.add(attribute);
		addMedia(media, attributes);
	}

	public void addMedia(MediaField media, Vector<AttributeField> attributes) {
		mMedia.add(new MediaDescriptor(media, attributes));
	}

	public void addMediaDescriptors(Vector<MediaDescriptor> media) {
		mMedia.addAll(media);
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return new Vector<MediaDescriptor>(mMedia);
	}

	/**
	 * The first description of that media type, or null.
	 */
	public MediaDescriptor getMediaDescriptor(String media) {
		for (MediaDescriptor descriptor : mMedia) {
			if (descriptor.getMedia().getMedia().equals(media)) {
				return descriptor;
			}
		}
		return null;
	}

	public void removeMediaDescriptors() {
		mMedia.clear();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\n");
		sb.append(mOrigin).append(mSessionName);
		if (mConnection != null) {
			sb.append(mConnection);
		}
		sb.append(mTime);
		for (AttributeField attribute : mAttributes) {
			sb.append(attribute);
		}
		for (MediaDescriptor media : mMedia) {
			sb.append(media);
		}
		return sb.toString();
	}
}
