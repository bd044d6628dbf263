package org.lansavel.voip.sipua;

import org.lansavel.voip.media.PayloadTypes;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;

/**
 * The account and media settings of the user agent.
 */
public class SipCallsAgentProfile {

	/**
	 * Whether the account belongs to the provider whose 403 means "no credit".
	 */
	public static boolean is_provider = false;

	/**
	 * The payload types offered, in order: G.729, PCMA, PCMU, iLBC, GSM (disabled: NA_TYPE, no
	 * codec here) and telephone-event for DTMF.
	 */
	public static int[] codecs = { PayloadTypes.G729, PayloadTypes.G711_ALAW, PayloadTypes.G711_ULAW, PayloadTypes.iLBC,
			PayloadTypes.NA_TYPE, 101 };

	/** User part of the address of record. */
	public String username;
	/** Name and password to authenticate with. */
	public String auth_username;
	public String passwd;
	/** Domain of the account; also the realm expected in challenges. */
	public String realm;
	/** Address of record (user@domain) and contact (user@local address:port). */
	public String from_url;
	public String contact_url;

	/** Seconds before an incoming call is answered automatically; negative: never. */
	public int accept_time = -1;
	/** Seconds after which a call is hung up automatically; 0 or less: never. */
	public int hangup_time = -1;
	/** Where incoming calls are redirected; null: nowhere. */
	public String redirect_to;
	/** Sends the SDP offer in the ACK instead of the INVITE. */
	public boolean no_offer = false;
	/** Leaves out the log of the user agent. */
	public boolean no_prompt = false;

	public boolean audio = true;
	public boolean video = false;
	public boolean recv_only = false;
	public boolean send_only = false;
	public boolean send_tone = false;
	public String send_file;
	public String recv_file;
	/** DTMF as RTP telephone events; false: as SIP INFO. */
	public boolean outband_dtmf = true;

	/** First local RTP port of audio; each new call takes the next pair. */
	public int audio_port = 21000;
	public int audio_sample_rate = 8000;
	/** Bits a sample. */
	public int audio_sample_size = 16;
	/** Samples a frame (20 ms at 8000 Hz). */
	public int audio_frame_size = 160;
	public int video_port = 21070;
	public int video_avp = 103;

	/**
	 * Completes the contact and from addresses that are not set, from the provider's address.
	 */
	public void initContactAddress(SipProvider provider) {
		if (contact_url == null) {
			contact_url = username + "@" + provider.getViaAddress() + ":" + provider.getPort();
		}
		if (from_url == null) {
			from_url = username + "@" + (realm != null ? realm : provider.getViaAddress());
		}
	}
}
