/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.call;

import java.util.Vector;

import org.lansavel.voip.zoolu.sdp.AttributeField;
import org.lansavel.voip.zoolu.sdp.MediaDescriptor;
import org.lansavel.voip.zoolu.sdp.MediaField;
import org.lansavel.voip.zoolu.sdp.SessionDescriptor;

/**
 * Offer and answer helpers.
 */
public class SdpTools {

	/**
	 * sdp with only the media that media also has, each with only the formats both have (in
	 * sdp's order) and their rtpmap and fmtp attributes; a media left with no format is dropped.
	 */
	public static SessionDescriptor sdpMediaProduct(SessionDescriptor sdp, Vector<MediaDescriptor> media) {
		SessionDescriptor product = new SessionDescriptor(sdp.toString());
		product.removeMediaDescriptors();
		for (MediaDescriptor local : sdp.getMediaDescriptors()) {
			Vector<String> remoteFormats = null;
			for (MediaDescriptor remote : media) {
				if (remote.getMedia().getMedia().equals(local.getMedia().getMedia())) {
					remoteFormats = remote.getMedia().getFormatList();
					break;
				}
			}
			if (remoteFormats == null) {
				continue;
			}
			Vector<String> formats = new Vector<String>();
			for (String format : local.getMedia().getFormatList()) {
				if (remoteFormats.contains(format)) {
					formats.add(format);
				}
			}
			if (formats.isEmpty()) {
				continue;
			}
			Vector<AttributeField> attributes = new Vector<AttributeField>();
			for (AttributeField attribute : local.getAttributes()) {
				String name = attribute.getAttributeName();
				String value = attribute.getAttributeValue();
				if ((name.equals("rtpmap") || name.equals("fmtp")) && value != null
						&& !formats.contains(value.trim().split(" ")[0])) {
					continue;
				}
				attributes.add(attribute);
			}
			MediaField field = local.getMedia();
			product.addMedia(new MediaField(field.getMedia(), field.getPort(), 0, "RTP/AVP", formats), attributes);
		}
		return product;
	}
}
