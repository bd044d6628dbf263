/*
 * Stand-in for the SDP part of the outside SIP stack that org.lansavel.voip.sipua was written
 * against: only the members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sdp;

import java.util.Vector;

/**
 * A media description: its "m=" line and the attributes after it.
 */
public class MediaDescriptor {

	private final MediaField mMedia;
	private final Vector<AttributeField> mAttributes;

	public MediaDescriptor(MediaField media, Vector<AttributeField> attributes) {
		mMedia = media;
		mAttributes = new Vector<AttributeField>(attributes);
	}

	public MediaField getMedia() {
		return mMedia;
	}

	public Vector<AttributeField> getAttributes() {
		return new Vector<AttributeField>(mAttributes);
	}

	/**
	 * The first attribute of that name, or null.
	 */
	public AttributeField getAttribute(String name) {
		for (AttributeField attribute : mAttributes) {
			if (attribute.getAttributeName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mMedia.toString());
		for (AttributeField attribute : mAttributes) {
			sb.append(attribute);
		}
		return sb.toString();
	}
}
