/*
 * Runs a SIP user agent that places, answers, holds, transfers and ends up to two live calls,
 * building SDP offers and answers and starting one media launcher per call. Each call is wrapped
 * in an AbstractCall kept in the Calls registry, which gives it a numeric c_id. Public methods
 * such as call, accept, hangup and info find a call by that id, or, when given -1, by state or by
 * taking the first active entry. SIP events arrive through the CallListenerAdapter callbacks,
 * which change each call's CallState and HoldType, rewrite its sdp string, and start, stop or hold
 * media through the shared audio_app vector. State changes are reported to Receiver through
 * changeStatus, and delayed actions (re-INVITE, transfer, auto answer, auto hang-up) run on
 * short-lived threads.
 */
package org.lansavel.voip.sipua;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.lansavel.util.BackgroundToast;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.ConfigInterface;
import org.lansavel.voip.ConnectionEnum;
import org.lansavel.voip.R;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.Settings;
import org.lansavel.voip.media.MediaLauncherFactory;
import org.lansavel.voip.media.PayloadTypes;
import org.lansavel.voip.media.config.AudioConfiguration;
import org.lansavel.voip.media.old.AbstractMediaLauncher;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.lansavel.voip.zoolu.net.IpAddress;
import org.lansavel.voip.zoolu.sdp.AttributeField;
import org.lansavel.voip.zoolu.sdp.ConnectionField;
import org.lansavel.voip.zoolu.sdp.MediaDescriptor;
import org.lansavel.voip.zoolu.sdp.MediaField;
import org.lansavel.voip.zoolu.sdp.OriginField;
import org.lansavel.voip.zoolu.sdp.SessionDescriptor;
import org.lansavel.voip.zoolu.sdp.TimeField;
import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.call.Call;
import org.lansavel.voip.zoolu.sip.call.CallListenerAdapter;
import org.lansavel.voip.zoolu.sip.call.ExtendedCall;
import org.lansavel.voip.zoolu.sip.call.SdpTools;
import org.lansavel.voip.zoolu.sip.header.StatusLine;
import org.lansavel.voip.zoolu.sip.message.BaseSipResponses;
import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;
import org.lansavel.voip.zoolu.sip.provider.SipStack;
import org.lansavel.voip.zoolu.tools.Log;
import org.lansavel.voip.zoolu.tools.Parser;

/**
 * Registered as the listener of every ExtendedCall it creates, so the stack calls back here for
 * each call's events; each callback finds its AbstractCall by the ExtendedCall reference.
 */
public class SipCallsAgent extends CallListenerAdapter {
	/** Current audio port */
	public int audio_port = 0;

	/** Local video port */
	int local_video_port;
	/** AVP payload */
	int payload_type;
	/** Remote media address */
	String remote_media_address;
	/** Remote video port */
	int remote_video_port;

	/** Authentication realm */
	String realm;
	
	/** SipProvider */
	protected SipProvider sip_provider;
	/** Log */
	Log log;
	/** User profile. */
	public SipCallsAgentProfile user_profile;

	/**
	 * Maps payload type numbers to the encoding names written into rtpmap lines.
	 * addMediaDescriptor drops any requested payload type that is missing here.
	 * locateMatchingCodec rewrites the iLBC entry when a peer uses a dynamic number for it;
	 * because the map is static, that change applies to every agent instance.
	 */
	protected static HashMap<Integer, String> codecs= new HashMap<Integer, String>()
	{
		{ 
			// 101 is the payload number used here for telephone-event, and addMediaDescriptor
			// gives it an fmtp line listing events 0-15.
			put(101, "telephone-event");
			put(PayloadTypes.G711_ULAW, "PCMU");
			put(PayloadTypes.GSM, "GSM");
			put(PayloadTypes.G711_ALAW, "PCMA");	
			put(PayloadTypes.G729, "G729");	
			put(PayloadTypes.iLBC, "iLBC");
		}
	};


	
	/**
	 * One media launcher per call that has media, matched to its call through getCallId; stays
	 * null until the first launch creates it.
	 */
	protected Vector<AbstractMediaLauncher> audio_app=null;

	/** Maximum number of active calls */
	public final static int MAX_CALLS=2;
	
	/**
	 * Raised by hangup while it tears a call down. onCallModifying, onCallRinging and
	 * onCallAccepted check it and skip their work while it is set. Every exit path of hangup
	 * clears it again.
	 */
	protected boolean isRejecting=false;

	protected void changeStatus(CallState state,int call_id,String caller)
	{
		changeStatus(state, call_id, caller, false);
	}
	/**
	 * The no-credit flag goes to Receiver only when the profile marks a provider and a 403 has set
	 * no_credit. The flag is cleared here, so only the first status report after that refusal
	 * carries it.
	 */
	protected void changeStatus(CallState state, int call_id, String caller, boolean missedCall)
	{
		if(SipCallsAgentProfile.is_provider&&no_credit)
		{
			Receiver.onState(state,call_id,caller,no_credit, missedCall);
			no_credit=false;
		}
		else
			Receiver.onState(state, call_id,caller,false, missedCall);
	}
	/**
	 * Reports a state without a caller name; this overload neither reads nor clears no_credit.
	 */
	protected void changeStatus(CallState state,int call_id)
	{
		Receiver.onState(state, call_id,null);
	}
	
	/**
	 * Takes the starting audio port and the realm from the profile, and lets the profile build its
	 * contact address from the provider before any call is created.
	 */
	public SipCallsAgent(SipProvider sip_provider, SipCallsAgentProfile user_profile)
	{
		this.sip_provider=sip_provider;
		audio_port=user_profile.audio_port;
		log=sip_provider.getLog();

		this.user_profile = user_profile;

		this.realm = user_profile.realm;
		user_profile.initContactAddress(sip_provider);
		calls = new Calls();
	}
	
	public void setAcceptTime(int accept_time)
	{
		this.user_profile.accept_time=accept_time;
	}

	/** Sets the automatic hang-up time */
	public void setHangupTime(int time)
	{
		this.user_profile.hangup_time=time;
	}

	/** Sets the redirection attribute.
	 * @param url the url where incoming calls are redirected to */
	public void setRedirection(String url)
	{
		this.user_profile.redirect_to=url;
	}

	/** Sets the no-offer mode (the SDP offer will appear in the ACK)
	 * @param nooffer if <i>nooffer</i>=<i>true</i> sets the no-offer mode. */
	public void setNoOfferMode(boolean nooffer)
	{
		this.user_profile.no_offer=nooffer;
	}

	/** Sets the audio attribute 
	 * @param enable if <i>enable</i>=<i>true</i> turns the audio on*/
	public void setAudio(boolean enable)
	{
		this.user_profile.audio=enable;
	}

	/** Sets the receive-only attribute 
	 * @param r_only if <i>r_only</i>=<i>true</i> sets the receive-only mode */
	public void setReceiveOnlyMode(boolean r_only)
	{
		this.user_profile.recv_only=r_only;
	}

	/** Sets the send-only attribute 
	 * @param s_only if <i>s_only</i>=<i>true</i> sets the send-only mode */
	public void setSendOnlyMode(boolean s_only)
	{
		this.user_profile.send_only=s_only;
	}
	
	/** Sets the send-only sinusoidal-tone attribute* 
	 * @param s_tone if <i>s_tone</i>=<i>true</i> sets the send-only tone mode*/
	public void setSendToneMode(boolean s_tone)
	{
		this.user_profile.send_tone=s_tone;
	}
	
	/** Sets the file for send-only mode 
	 * @param file_name the file path*/
	public void setSendFile(String file_name)
	{
		this.user_profile.send_file=file_name;
	}

	/** Sets the file for receive-only mode 
	 * @param file_name the file path*/
	public void setRecvFile(String file_name)
	{
		this.user_profile.recv_file=file_name;
	}

	/** Gets call SDP
	 * @param call AbstractCall */
	public String getSessionDescriptor(AbstractCall call)
	{
		return call.sdp;
	}

	/** Initializes session descriptor for audio and/or video */
	public void initSessionDescriptor(int[] audio_codecs,AbstractCall call,boolean newCall)
	{
		// session descriptor
		SessionDescriptor sdp=new SessionDescriptor(user_profile.from_url,sip_provider.getViaAddress());
		// Starts from a bare session description holding the from URL and the provider's via
		// address. The media lines below are added by parsing this string again and writing it
		// back.
		call.sdp=sdp.toString();
		
		// add audio media description
		if (user_profile.audio || !user_profile.video)
		{
			// The audio block runs when audio is on or video is off, so a profile with neither
			// still offers audio. A new call takes the current counter. Any other call takes the
			// port two below it, which is usually the port of the most recent new call: after a
			// new call takes 20000 the counter reads 20002, so a re-answer offers 20000.
			if (newCall)
				addMediaDescriptor("audio",audio_port,audio_codecs,user_profile.audio_sample_rate,call);
		else
			addMediaDescriptor("audio",audio_port-2,audio_codecs,user_profile.audio_sample_rate,call);
		// The counter moves only for new calls and only while below 24000. Once it is 24000 or
		// more it is reset to the profile port, whether or not this call is new, so offered ports
		// cycle in steps of 2.
		if(audio_port<24000)
		{
			if(newCall)
				audio_port+=2;
		}
		else
			audio_port = user_profile.audio_port;
		}
		// add video media description
		if (user_profile.video) {
			// Video offers one fixed payload from the profile, H.263-1998 at 90000 Hz, through the
			// single-codec overload.
			addMediaDescriptor("video",user_profile.video_port,user_profile.video_avp,"h263-1998",90000,call);
		}
	}
	
	/** Add a media descriptor to the current session descriptor 
	 * @param media can be 'audio', 'video', or other media*/
	public void addMediaDescriptor(String media, int port, int avp, String codec, int rate, AbstractCall call)
	{
		// Parses the call's SDP, appends one m= line with a single rtpmap, and stores the result
		// back as text. With a null codec, the rtpmap holds only the payload number.
		SessionDescriptor sdp=new SessionDescriptor(call.sdp);
		String attr_param=String.valueOf(avp);
		if (codec!=null) attr_param+=" "+codec+"/"+rate;
		sdp.addMedia(
				new MediaField(media,port,0,"RTP/AVP",String.valueOf(avp)),
				new AttributeField("rtpmap",attr_param)
		);
		call.sdp=sdp.toString();
	}
	
	/** Add a media descriptor to the current session descriptor 
	 * @param media can be 'audio', 'video', or other media
	 * @param avps - Available AVPs
	 * @param rate - AVP rate*/
	public void addMediaDescriptor(String media, int port, int[] avps, int rate, AbstractCall call)
	{
		// Keeps only the payload types that the codecs map knows, in the caller's order. Unknown
		// numbers are left out of both the m= line and the attributes, and every kept type gets
		// the same rate. For example, G729 plus 101 gives an m= line with both, rtpmap lines for
		// G729 and telephone-event at that rate, and an fmtp line for 101.
		SessionDescriptor sdp=new SessionDescriptor(call.sdp);
		Vector<String> avpvec=new Vector<String>();
		Vector<AttributeField> afvec=new Vector<AttributeField>();
		for(int i=0;i<avps.length;i++)
		{
			int avp=avps[i];
			String codec=codecs.get(avp);
			if(codec!=null)
			{
				avpvec.add(String.valueOf(avp));
				afvec.add(new AttributeField("rtpmap",String.format("%d %s/%d", avp,codec,rate)));
				// iLBC, whether under its static or its current dynamic number, also gets an fmtp
				// line with mode=20.
				if(avp==PayloadTypes.iLBC||avp==PayloadTypes.dynamiciLBC)
				{
					afvec.add(new AttributeField("fmtp",String.format("%d mode=20", avp)));
				}
				if(avp==101)
				{
					afvec.add(new  AttributeField("fmtp",String.format("%d 0-15", avp)));
				}
			}
		}
		// If no payload type was known, the m= line is still added, with an empty format list;
		// sdpIsEmpty treats that as empty.
		sdp.addMedia(
				new MediaField(media,port,0,"RTP/AVP",avpvec),
				afvec
		);
		call.sdp=sdp.toString();
	}

	/** Makes a new call. */
	public boolean call(String target_url, boolean send_anonymous)
	{
		boolean success = false;
		// With two calls already incoming, outgoing, in progress or on hold, nothing is sent and
		// the method returns false.
		if(calls.activeCalls()>=MAX_CALLS)
		{
			printLog("Maximum call limit has been reached.", 1);
		}
		else
		{
		String from_url;
		// An anonymous call changes only the From URL, to a fixed anonymous address; the contact
		// and the credentials still come from the profile.
		if(send_anonymous==false)
			from_url=user_profile.from_url;
		else 
			from_url="sip:anonymous@anonymous.com";
			// The agent is the new call's listener, so responses to this INVITE arrive at
			// onCallRinging, onCallAccepted, onCallRefused and the other callbacks.
			ExtendedCall c = new ExtendedCall(sip_provider,from_url,user_profile.contact_url,
					user_profile.auth_username,user_profile.realm,user_profile.passwd,this);
			AbstractCall call = new AbstractCall();
		call.c = c;
			call.state = CallState.UA_STATE_OUTGOING_CALL;
		// Adding the call gives it its c_id, which the following status change reports, so the
		// call must be added first.
		calls.addCall(call);
			changeStatus(call.state,call.c_id,target_url);
			// The offer takes the next audio port (newCall is true) and includes GSM only when
			// compression is wanted.
			createOffer(useAudioCompression(),call,true);
			// A target without '@' has '@' and the agent realm appended. For one specific realm it
			// also gets a leading '&'. formUrl does the same for transfer targets.
			if(target_url.indexOf("@")<0)
			{
				if(user_profile.realm.equals("pbxes.org"))
					target_url = "&" + target_url;
				target_url += "@"+realm;
			}
			target_url=sip_provider.completeNameAddress(target_url).toString();
	
			// An extra header for the INVITE can be stored in shared preferences under the key
			// shown; if it is missing, an empty string is used.
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			String extraHdr = prefs.getString("extart_invite_header", "");
		// In no-offer mode the INVITE carries no SDP; onCallAccepted then builds the answer from
		// the 200 and sends it in the ACK.
		if(user_profile.no_offer)
				call.c.call(target_url, null, extraHdr);
		else
				call.c.call(target_url, call.sdp, extraHdr);
			// True only means the INVITE was handed to the stack; failures arrive later through
			// the callbacks.
			success = true;
	}	

	return success;
}

	/**
	 * Reads the 'compression' preference, which defaults to 'edge'. 'always' returns true. 'edge'
	 * returns true only when Receiver.isNetAvailable(0) reports no data connection and the
	 * telephony network type is EDGE. Any other value returns false.
	 */
	private boolean useAudioCompression() {
		boolean ret=false;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		String compType = prefs.getString("compression", "edge");
		if(compType.equals("always"))
			ret = true;
		else if(compType.equals("edge"))
		{
			TelephonyManager tm = (TelephonyManager) Receiver.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(Receiver.isNetAvailable(0)==ConnectionEnum.DATA_CONNECTION_NONE)
			{
				int nt=tm.getNetworkType();
				if(nt==TelephonyManager.NETWORK_TYPE_EDGE)
					ret= true;
			}
					
		}
		return ret;
	}

	/**
	 * Treats the call's SDP as empty when there is no audio m= line, no media field, no format
	 * list, an empty list, or a list that is exactly '101', meaning only telephone-event survived.
	 * A list of '18 101' counts as not empty.
	 */
	protected boolean sdpIsEmpty(AbstractCall call){
		boolean ret = true;
		
		SessionDescriptor sdp=new SessionDescriptor(call.sdp);
		
		if(sdp.getMediaDescriptor("audio")!=null)
		{
			if(sdp.getMediaDescriptor("audio").getMedia()!=null)
			{

				String formats = sdp.getMediaDescriptor("audio").getMedia().getFormats();
				if(formats != null){
					if((formats != null && formats.length() != 0) && !(formats != null && formats.equals("101")))
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Does the same completion as call: a URL without '@' gets the realm, with a leading '&' for
	 * the special realm, and is then turned into a full name address.
	 */
	protected String formUrl(String url) {
		if(url.indexOf("@")<0)
		{
			if(user_profile.realm.equals("pbxes.org"))
				url = "&" + url;
			url += "@"+realm;
		}
		url=sip_provider.completeNameAddress(url).toString();
		return url;	
	}
	
	/**
	 * Sends a DTMF digit on the call given as the optional first argument. When out-of-band DTMF
	 * is on and media exists, the digit goes to that call's media launcher. Otherwise, once a call
	 * is resolved, a SIP INFO with the given duration is sent on it.
	 */
	public void info(char c,int duration,int...params)
	{
		int call_id=-1;
		if(params.length > 0)
			call_id=params[0];
		AbstractCall call = null;
		if(call_id != -1){
			call = calls.getCallById(call_id);
		}else{
			// With no id, at least one active call must exist. Then the first call in
			// UA_STATE_INCALL is used, so held or ringing calls are never picked here.
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
			{
				call = calls.getCallByState(CallState.UA_STATE_INCALL);
				if(call == null){
					printLog("info error: no active call was found");
					return;
				}
				call_id = call.c_id;
			}else{
				printLog("info error: no active call");
				return;
			}
		}
		if(user_profile.outband_dtmf&&audio_app != null)
		{
			for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
			{
				AbstractMediaLauncher media = iterator.next();
				// Only the first launcher that matches the call gets the digit.
				if(media.getCallId() == call_id||call_id==-1){
					media.sendDTMF(c);
					break;
				}
			}
		}
		else if(call != null)
			call.c.info(c,duration);
	}
	
	/**
	 * Keeps one idle call object waiting for the next incoming INVITE. If an IDLE call already
	 * exists, it is hung up and set listening again. Otherwise a new ExtendedCall, with this agent
	 * as listener, is registered under the given Call-ID string and starts listening. Always
	 * returns true.
	 */
	public boolean listen(String callID)
	{
		printLog("LISTEN",1);
		
		AbstractCall call = calls.activeListener();
		
		if (call != null) {
			printLog("Active listener already exists "+getSessionDescriptor(call)+ " : activating",1);
			call.c.hangup();
			call.c.listen();
		} else {
			printLog("Create new listener",1);
			ExtendedCall c = new ExtendedCall(sip_provider,user_profile.from_url,user_profile.contact_url,
					user_profile.auth_username,user_profile.realm,user_profile.passwd,this);
			AbstractCall listener = new AbstractCall();
			listener.c = c;
			listener.call_id = callID;
			calls.addCall(listener);
			
			listener.c.listen();
			printLog("Listener call tostring: "+listener.toString(),1);
		}
		
		return true;
	}
	
	/** Hangup. */
	public void hangup(int... params)
	{
		// Ends the call whose c_id is the optional argument, or the first active call when none is
		// given. Media is closed and Receiver is told IDLE before the SIP call is looked up, so
		// audio and the UI stop even when no matching call is found.
		printLog("Disconnecting call");
		try {
			int call_id;
			if(params.length > 0)
				call_id = params[0];
			else 
				call_id=-1;
			// Set before the media teardown so SIP callbacks that arrive meanwhile skip their
			// work; each return below clears it again.
			isRejecting=true;
		printLog("Disconnecting call media "+call_id+" start");		
		closeMediaApplication(call_id);
		printLog("Disconnecting call media "+call_id+" end");
		Receiver.stopRingBack();
		
		// With no id given, IDLE is reported with call id -1.
		changeStatus(CallState.UA_STATE_IDLE,call_id);
				AbstractCall call=null;
				
				if(call_id == -1){
					AbstractCall[] cs = calls.getActiveCalls();
					if(cs != null && cs.length > 0)
						call = cs[0];
					else
					{
						printLog("No active call",1);
						isRejecting=false;
						return;
					}
				}
				else
					call = calls.getCallById(call_id);
				
				if(call != null){
			// Asks the stack to end the call and marks it IDLE. The entry stays in Calls until a
			// callback such as onCallClosed or onCallCanceling removes it. Ending any call also
			// clears the conference flag.
			call.c.hangup();
			call.state=CallState.UA_STATE_IDLE;
					on_conference = false;
				}
				else
				{
					printLog("No active call",1);
					isRejecting=false;
					return;
				}
		
		printLog("Disconnecting call - end");
		
		} catch (Exception exc) {
			printLog("Disconnecting call Error: "+exc.getMessage());
		}
		isRejecting=false;
	}	

	/** Accepts an incoming call. */
	public boolean accept(int...params)
	{
		// Accepts the call given by c_id, or the first call in UA_STATE_INCOMING_CALL when none is
		// given, sending the answer SDP built in onCallIncoming and then starting media.
		printLog("Accept call");
		int call_id=-1;
		if(params.length > 0)
			call_id = params[0];
		AbstractCall call=null;
		if (call_id==-1)
			call = calls.getCallByState(CallState.UA_STATE_INCOMING_CALL);
		else
			call = calls.getCallById(call_id);
		
		if(call==null)
		{
			printLog("No incoming call to accept", 1);
			return false;
		}
		else
		{
		// The state becomes INCALL before launchMediaApplication, so the new launcher is created
		// in call mode rather than incoming mode. Another launcher still in incoming mode is then
		// switched over by the loop below.
		call.state=CallState.UA_STATE_INCALL;
			changeStatus(call.state,call.c_id);
		call.c.accept(call.sdp);
			launchMediaApplication(call);
			synchronized(this)
			{
				if(audio_app!=null)
				{
					for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
					{
						AbstractMediaLauncher audio= iterator.next();
						if(audio.isIncomingMode())
						{
							audio.switchToInCallMode();
							break;
						}
					}
					// Returns true whenever a media vector exists after launching, even if no
					// launcher needed switching; returns false only when no media was ever
					// created.
					return true;
				}
			}
			return false;
		}	
    }


	/** Redirects an incoming call. */
	public void redirect(String redirection,int...params)
	{
		// Marks the chosen incoming call REDIRECTING and sends a redirect to the given target;
		// onCallConfirmed removes the call once the ACK arrives. Nothing happens when no call
		// matches.
		printLog("Redirect call");
		int call_id=-1;
		if(params.length > 0)
			call_id = params[0];
		AbstractCall call=null;
		if (call_id==-1)
			call = calls.getCallByState(CallState.UA_STATE_INCOMING_CALL);
		else
			call = calls.getCallById(call_id);
		
	if(call!=null)
	{
			call.state=CallState.UA_STATE_REDIRECTING;
			call.c.redirect(redirection);
		}	
	}
	
	
	/** Starts the media for a call, using the codec matched between the local and remote SDP. */
	protected synchronized void launchMediaApplication(AbstractCall call)
	{
		if(audio_app==null)
			printLog("Media app is null",1);
		int payload_type=this.payload_type;
		// get local and remote ports
		SessionDescriptor local_sdp=new SessionDescriptor(call.c.getLocalSessionDescriptor());
		// Ports come from the negotiated local and remote SDP held by the SIP call, not from
		// call.sdp; when several audio or video lines exist, the last one wins.
		int local_audio_port=0;
		local_video_port=0;
		Enumeration<MediaDescriptor> e=local_sdp.getMediaDescriptors().elements();
		while (e.hasMoreElements())
		{	MediaField media=e.nextElement().getMedia();
			if (media.getMedia().equals("audio"))
				local_audio_port=media.getPort();
			if (media.getMedia().equals("video"))
				local_video_port=media.getPort();
		}
		printLog("kelvo "+call.c.getRemoteSessionDescriptor(),1);
		SessionDescriptor remote_sdp=new SessionDescriptor(call.c.getRemoteSessionDescriptor());
		// The connection line is split on spaces: skipping the network type and the address type
		// leaves the address that RTP is sent to.
		remote_media_address = new Parser(remote_sdp.getConnection().toString()).skipString().skipString().getString();
		int remote_audio_port=0;
		remote_video_port=0;
		e=remote_sdp.getMediaDescriptors().elements();
		while (e.hasMoreElements())
		{	MediaField media=e.nextElement().getMedia();
			if (media.getMedia().equals("audio"))
				remote_audio_port=media.getPort();
			if (media.getMedia().equals("video"))
				remote_video_port=media.getPort();
		}
		
		// The codec is picked from the formats of the call's own SDP, checked against the remote
		// media descriptors. locateMatchingCodec prefers G729, then PCMA, PCMU and iLBC, and
		// returns NA_TYPE when none match.
		SessionDescriptor sdp=new SessionDescriptor(call.sdp);
		//Get available codecs
		Vector<String> availableCodecs=sdp.getMediaDescriptor("audio").getMedia().getFormatList();
		Vector<MediaDescriptor> medias=remote_sdp.getMediaDescriptors();
		payload_type = locateMatchingCodec(availableCodecs, medias);
		printLog("Payload type is: "+payload_type);
		// dir is -1 for receive-only, 1 for send-only and 0 for both ways; if both flags are set,
		// receive-only wins.
		int dir=0;
		if (user_profile.recv_only) dir=-1;
		else if (user_profile.send_only) dir=1;
		
		printLog("Enabling audio: local port: "+local_audio_port+" remote port: "+remote_audio_port);
		// No media is launched when audio is off in the profile or when either side advertised
		// port 0.
		if(user_profile.audio && local_audio_port!=0 && remote_audio_port!=0)
		{
			if(audio_app==null)
			{
				audio_app = new Vector<AbstractMediaLauncher>();
			}

			// Outgoing audio can be a test tone or a file instead of the microphone, and incoming
			// audio can be written to a file.
			String audio_in=null;
			if (user_profile.send_tone) 
				audio_in="TONE";
			else if (user_profile.send_file!=null) 
				audio_in=user_profile.send_file;
			String audio_out=null;
			if (user_profile.recv_file!=null) 
				audio_out=user_profile.recv_file;
			// The launcher starts in incoming mode only while the call is still ringing in. It
			// records the call's c_id, so later lookups by id find it.
			AbstractMediaLauncher mediaLuncher = MediaLauncherFactory.newMediaLauncher(MediaLauncherFactory.MediaLauncherType.MMX, local_audio_port, remote_media_address, 
					remote_audio_port, dir, audio_in, audio_out, user_profile.audio_sample_rate, 
					user_profile.audio_sample_size, user_profile.audio_frame_size, log, payload_type,
					call.state==(CallState.UA_STATE_INCOMING_CALL), call.c_id);
			// Before the new launcher is added, each existing launcher whose call is INCALL has
			// that call re-INVITEd, which gives it a hold offer. Otherwise, a launcher that
			// belongs to this call is stopped and removed.
			for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
			{
				AbstractMediaLauncher media= iterator.next();
				AbstractCall tmpCall = calls.getCallById(media.getCallId());
				if(tmpCall!=null&&tmpCall.state==CallState.UA_STATE_INCALL)
				{
					reInvite(null, 0, media.getCallId());
				}
				else if(media.getCallId()==call.c_id)
				{
					media.stopMedia(false);
					iterator.remove();
				}
			}
			audio_app.add(mediaLuncher);
			// If the new launcher fails to start, hangup() with no id ends the first active call.
			if(!mediaLuncher.startMedia())
			{
				printLog("Ending call due to Media problem", 1);
				hangup();
			}
		}
	}
	

	
	/**
	 * Stops and closes the launcher for the id (for -1, the first launcher) and removes it from
	 * audio_app. fullClose is true only when this is the only launcher; with two or more, both
	 * steps get false.
	 */
	protected synchronized void closeMediaApplication(int id) {
		AbstractMediaLauncher media=getCallById(id);
		if (media!=null)
		{
			boolean fullClose=true;
			
			
			if(audio_app!=null&&audio_app.size()>1)
				fullClose=false;
			
			media.stopMedia(fullClose);
			media.closeMedia(fullClose);

			removeCallById(id);
		}
		else
		{
			// An unknown id is only logged, together with the ids that do exist.
			printLog("closeMediaApplication didn't find call ID: "+id,1);
			if(audio_app!=null)
			{
				for(AbstractMediaLauncher mediaTmp:audio_app)
				{
					printLog("closeMediaApplication media call ID: "+mediaTmp.getCallId(),1); 
				}
			}
		}
	}
	
	/**
	 * Used for hold when the audio configuration lacks VoIP-with-GSM support. The launcher is
	 * stopped but kept, and resumeMediaApplication restarts it with startMedia.
	 */
	protected synchronized void stopMediaApplication(int id)
	{
		AbstractMediaLauncher media=getCallById(id);
		if (media!=null)
		{
			media.stopMedia(false);
		}
	}
	
	/**
	 * Used for hold when the audio configuration supports VoIP with GSM; unHoldMediaApplication
	 * reverses it.
	 */
	protected synchronized void holdMediaApplication(int id)
	{
		AbstractMediaLauncher media=getCallById(id);
		if (media!=null)
		{
			media.holdMedia();
		}
	}
	
	protected synchronized void resumeMediaApplication(int id)
	{
		AbstractMediaLauncher media=getCallById(id);
		if (media!=null)
		{
			media.startMedia();
		}
	}
	
	
	protected synchronized void unHoldMediaApplication(int id)
	{
		AbstractMediaLauncher media=getCallById(id);
		if (media!=null)
		{
			media.unHoldMedia();
		}
	}
	
	/**
	 * Returns whatever the launcher's mute() returns. With -1, the launcher of the first active
	 * call is used. Returns false when there is no call or no launcher.
	 */
	public boolean muteMediaApplication(int id) {
		boolean ret=false;
		AbstractMediaLauncher media=null;
		if(id != -1){
			media = getCallById(id);
		}else{
		
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
			{
				AbstractCall call = cs[0];
				if(call == null){
					printLog("mute error: no active call was found");
					return false;
				}
				media=getCallById(call.c_id);
			} else {
				printLog("mute error: no calls");
				return false;
			}
		}
		if(media!=null)
		{
			ret=media.mute();
		}
		return ret;
	}
	
	/**
	 * Same lookup as muteMediaApplication, then passes the requested speaker state to the launcher
	 * and returns its result.
	 */
	public boolean speakerMediaApplication(boolean on, int id) {
		boolean ret=false;
		AbstractMediaLauncher media=null;
		if(id != -1){
			media = getCallById(id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
			{
				AbstractCall call = cs[0];
				if(call == null){
					printLog("speaker error: no active call was found");
					return false;
				}
				media=getCallById(call.c_id);
			} else {
				printLog("speaker error: no calls");
				return false;
			}
		}
		if(media!=null)
		{
			ret=media.speaker(on);
		}
		return ret;
	}	
	
	
	/**
	 * Same lookup as muteMediaApplication; direction is passed to the launcher unchanged, and
	 * nothing happens when no launcher is found.
	 */
	public void adjustAudioLevel(boolean direction, int id) {

		AbstractMediaLauncher media=null;
		if(id != -1){
			media = getCallById(id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
			{
				AbstractCall call = cs[0];
				if(call == null){
					printLog("Audio level error: no active call was found");
					return;
				}
				media=getCallById(call.c_id);
			} else {
				printLog("Audio level error: no calls");
				return;
			}
		}
		if(media!=null)
		{
			media.adjustAudioLevel(direction); 
		}
		return;
	}
	
	/**
	 * Reads the speaker state from the call's launcher, with the same -1 lookup as
	 * muteMediaApplication; onCallModifying uses it to carry the setting across a media restart.
	 */
	public boolean getSpeakerOn(int id) {
		boolean ret=false;
		AbstractMediaLauncher media=null;
		if(id != -1){
			media = getCallById(id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
			{
				AbstractCall call = cs[0];
				if(call == null){
					printLog("speaker error: no active call was found");
					return false;
				}
				media=getCallById(call.c_id);
			} else {
				printLog("speaker error: no calls");
				return false;
			}
		}
		if(media!=null)
		{
			ret=media.getSpeakerOn();
		}
		return ret;
	}
	
	
	/**
	 * Finds the media launcher, not the call, whose call id matches; -1 returns the first
	 * launcher. Returns null when audio_app is null or nothing matches.
	 */
	private AbstractMediaLauncher getCallById(int callId) {
		if(audio_app!=null)
		{
			for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
			{
				AbstractMediaLauncher media = iterator.next();
				if(media.getCallId() == callId||callId==-1){
					return media;
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first matching launcher (any launcher for -1) and returns at once, so the
	 * iterator is not used after the vector changes.
	 */
	private void removeCallById(int callId) {
		if(audio_app!=null)
		{
			for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
			{
				AbstractMediaLauncher media = iterator.next();
				if(media.getCallId() == callId||callId==-1){
					audio_app.remove(media);
					return;
				}
			}
		}
	}
	
	/**
	 * True while two calls' media are mixed. It is cleared by removeConference, hangup and
	 * onCallClosing, and read by onCallReInviteAccepted to link the launchers after a resume.
	 */
	private boolean on_conference=false;
	/**
	 * Finds the first pair of distinct launchers and re-INVITEs whichever of their calls is on
	 * HOLD, with holdotherCalls 0, so resuming one does not hold the other. It then sets the flag
	 * and returns true. When audio_app holds fewer than two launchers, it returns false.
	 */
	protected boolean setConference() {
		
		boolean ret=false;
		
		for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();)
		{
			AbstractMediaLauncher media = iterator.next();
			for (Iterator<AbstractMediaLauncher> iterator2 = audio_app.iterator();iterator2.hasNext();)
			{
				AbstractMediaLauncher mediaLuncher = iterator2.next();
				
				if(!mediaLuncher.equals(media))
				{	
					AbstractCall call=calls.getCallById(media.getCallId());
					
					if(call.state==CallState.UA_STATE_HOLD)
					{
						reInvite(null, 0, media.getCallId(),0);
					}
					
					if(calls.getCallById(mediaLuncher.getCallId()).state==CallState.UA_STATE_HOLD)
					{
						reInvite(null, 0, mediaLuncher.getCallId(),0);
					}
					on_conference=true;
					
					ret=true;
					return ret;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Unlinks every launcher from shared incoming RTP. Each call after the first that is not on
	 * hold is re-INVITEd with holdotherCalls 0; an INCALL call gets a hold offer this way. Returns
	 * true when at least one launcher existed.
	 */
	protected boolean removeConference()
	{
		boolean ret=false;
		for(int i=0;i<audio_app.size();i++)
		{
			AbstractMediaLauncher media=audio_app.elementAt(i);
			media.unregisterForIncomingRtp();
			if(i>0)
			{
				AbstractCall call=calls.getCallById(media.getCallId());
				if(call.state!=CallState.UA_STATE_HOLD)
				{
					reInvite(null, 0, media.getCallId(),0);
				}
			}
			
			
			on_conference=false;
			ret=true;
		}
		return ret;
	}
	
	private void createOffer(boolean useGSM,AbstractCall call,boolean newCall) {
		createOffer( useGSM, call, newCall, false); 
	}
	
	/**
	 * Builds the offer from the profile codec list, in its order. GSM is dropped unless
	 * compression is wanted, and NA_TYPE entries are dropped. The list is then written through
	 * initSessionDescriptor. For example, a profile of G729, GSM, PCMA, NA_TYPE without
	 * compression offers G729 and PCMA.
	 */
	private void createOffer(boolean useGSM,AbstractCall call,boolean newCall, boolean force) {
		Vector<Integer> avpvec = new Vector<Integer>();
		int[] avps;
		for(int i=0;i<SipCallsAgentProfile.codecs.length;i++)
		{
			int avp;
			avp=SipCallsAgentProfile.codecs[i];
			// GSM is only offered when compression is wanted
			if(avp==PayloadTypes.GSM&&useGSM==false)
				continue;
			if(avp==PayloadTypes.NA_TYPE)
				continue;
			avpvec.add(avp);
		}
		avps=new int[avpvec.size()];
		for(int i=0;i<avps.length;i++)
		{
			avps[i]=avpvec.elementAt(i);
		}
		initSessionDescriptor(avps,call,newCall);
	}

	/**
	 * Answers with exactly one codec: the one passed in, or else the best match from
	 * locateMatchingCodec between the remote audio formats and the remote media descriptors. The
	 * single-codec local SDP is then merged with the remote one by sessionProduct.
	 */
	private void createAnswer(SessionDescriptor remote_sdp,boolean useGSM,AbstractCall call,boolean newCall,int...avpChoosen) {
		Vector<String> remote_formats=remote_sdp.getMediaDescriptor("audio").getMedia().getFormatList();
		int t=-1;
		if(avpChoosen.length >0)
			t=avpChoosen[0];
		if(t==-1)
		{
			Vector<MediaDescriptor> medias=remote_sdp.getMediaDescriptors();
			t = locateMatchingCodec(remote_formats, medias);			
		}
		int avp=t;
		int[] tArr={avp};
		initSessionDescriptor(tArr, call, newCall);
		sessionProduct(remote_sdp, call);

	}
	private void sessionProduct(SessionDescriptor remote_sdp,AbstractCall call)
	{
		SessionDescriptor local_sdp = new SessionDescriptor(call.sdp);
		SessionDescriptor new_sdp= new SessionDescriptor(remote_sdp.getOrigin(),remote_sdp.getSessionName(),local_sdp.getConnection(),local_sdp.getTime());
		new_sdp.addMediaDescriptors(local_sdp.getMediaDescriptors());
		if(remote_sdp.hasAttribute("inactive"))
			new_sdp.addAttribute(new AttributeField("inactive"));
		// Mirror a remote 0.0.0.0 connection address
		if(remote_sdp.getConnection()!=null)
		{
			if(remote_sdp.getConnection().getAddress().endsWith("0.0")&&remote_sdp.getConnection().getAddress().startsWith("0.0"))
			{
				new_sdp.setConnection(remote_sdp.getConnection());
			}
		}
		call.sdp=SdpTools.sdpMediaProduct(new_sdp,remote_sdp.getMediaDescriptors()).toString();
	}
	
	
	/** When a new call is incoming. */ 
	@Override
	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp,Message invite)
	{
		printLog("Incoming Call 1",5);
		// Incoming INVITEs arrive on the idle call that listen set up, so a null here means the
		// call object is not tracked by this agent.
		AbstractCall ac = calls.getCall((ExtendedCall)call);

		if(ac == null)
		{
			printLog("Wrong call",1);
		}
		else if(calls.activeCalls() >= MAX_CALLS)
		{
			printLog("Incoming call during VoIP call",1);
			
			call.busy();
			String textA = caller.toString();
			if(textA != null && textA.indexOf("<sip:")>=0 && textA.indexOf("@") >= 0 )
				textA = textA.substring(textA.indexOf("<sip:")+"<sip:".length(), textA.indexOf("@"));
			String textB = caller.toString();
			if (textB != null && textB.indexOf("\"") >= 0 ) 
				textB= textB.substring(textB.indexOf("\"")+1, textB.lastIndexOf("\""));
			
			String number = "UNKNOWN";
			if (textB != null && textB.length() > 0) 
				number = textB;
			else if(textA != null && textA.length() > 0)
				number = textA;
			
			Receiver.onText(Receiver.VoIPNotification.MISSED_CALL_NOTIFICATION, 
					number, android.R.drawable.stat_notify_missed_call, 0L);
			// The same idle call is set listening again under its Call-ID, so later INVITEs can
			// still be caught.
			listen(ac.call_id);
		}
		else if(ac.state != CallState.UA_STATE_INCOMING_CALL)
		{
			// An INVITE for a call already in UA_STATE_INCOMING_CALL falls past this branch with
			// no action.
			printLog("onCallIncoming ac.state: "+ac.state,1);
			printLog("Incoming Call 2",1);
			// With no data connection of the VoIP type, the INVITE gets busy and listen("") sets
			// an idle call listening again.
			if(Receiver.isNetAvailable(ConfigInterface.getInstance().getVOIPAnyType())==ConnectionEnum.DATA_CONNECTION_NONE)
			{
				printLog("Incoming Call 2: Busy",1);
				call.busy();
				listen("");
			}
			else
			{
				boolean useGSM=useAudioCompression();
				
				SessionDescriptor remote_sdp = null;
				// An answer is built only when the INVITE carries SDP with an audio media field.
				// Otherwise an offer is created on the previous port (newCall false) and sent with
				// the ringing response for the peer to answer.
				if (sdp!=null)
				{
					remote_sdp = new SessionDescriptor(sdp);
				}
				
				if (sdp!=null&&remote_sdp.getMediaDescriptor("audio")!=null&&remote_sdp.getMediaDescriptor("audio").getMedia()!=null)
				{
					remote_sdp = new SessionDescriptor(sdp);
					createAnswer(remote_sdp, useGSM, ac, true);
				}
				else
				{
					printLog("Incoming Call With Invalid SDP, Create Possible Answer",1);
					createOffer(useGSM, ac, false,false);
				}
				// If nothing usable remained, for example only telephone-event matched, the INVITE
				// is refused with 488 and an idle call is set listening again.
				if(sdpIsEmpty(ac))
				{
					printLog("Incoming Call with Empty SDP",1);
					call.refuse(488);
					listen("");
				}
				else
				{
					// The state must change before listen: listen reuses the first IDLE call and
					// would otherwise hang up this one. ring sends the provisional response with
					// the answer, and listen prepares an idle call for the next INVITE.
					ac.state = CallState.UA_STATE_INCOMING_CALL;
					changeStatus(ac.state,ac.c_id, caller.toString());
					call.ring(ac.sdp);
					listen(invite.getCallIdHeader().getCallId());
				}
			}
		}
	}
		
	
	/** When a Re-INVITE/UPDATE is received. */ 
	@Override
	public void onCallModifying(Call call, String sdp, Message invite)
	{
		printLog("onCallModifying()",5);
		
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("RE-INVITE/MODIFY",1);
			// While hangup is running, the re-INVITE is neither acted on nor answered.
			if(isRejecting) {
				printLog("RE-INVITE/MODIFY During reject",1);
				
			}else {	
				boolean useGSM=useAudioCompression();
				// A re-INVITE without SDP is answered with an offer on the previous port.
				if (sdp==null)
				{
					printLog("RE-INVITE/MODIFY with empty SDP",1);
					createOffer(useGSM, ac, false,false);
				} else {
					SessionDescriptor remote_sdp = new SessionDescriptor(sdp);
					
					// On a held call, a remote resume clears the hold and restarts media. If both
					// sides held, only the remote side is released and the call stays held
					// locally.
					if (ac.state == CallState.UA_STATE_HOLD)
					{
						printLog("RE-INVITE/MODIFY State Hold",1);
						switch(ac.hold)
						{
						case UA_REMOTE_HOLD:
							printLog("RE-INVITE/MODIFY State Remote Hold",1);
							ac.state = CallState.UA_STATE_INCALL;
							ac.hold = HoldType.UA_IDLE_HOLD;
							changeStatus(ac.state,ac.c_id);
							launchMediaApplication(ac);
							break;
						case UA_BOTH_HOLD:
							ac.hold = HoldType.UA_LOCAL_HOLD;
							break;
						default:
							break;
						}
					} else if(ac.state == CallState.UA_STATE_INCALL) {
						// For a call in progress, the first codec in the current SDP is compared
						// with the best codec in the new offer. On a change, media is rebuilt from
						// the offered SDP and the speaker setting is restored afterwards; if the
						// choice is unchanged, media keeps running.
						printLog("RE-INVITE/MODIFY State In Call",1);
						AbstractCall[] cs = calls.getActiveCalls();
						if(cs != null && cs.length > 0)
						{
							AbstractCall activeCall = cs[0];
							if(activeCall == null){
								printLog("ReInvite error: no active call was found");
								return;
							}
							SessionDescriptor currentSdp=new SessionDescriptor(ac.sdp);
							int avpold = Integer.valueOf(currentSdp.getMediaDescriptor("audio").getMedia().getFormatList().firstElement());
							Vector<String> availableCodecs=new SessionDescriptor(sdp).getMediaDescriptor("audio").getMedia().getFormatList();
							// No media descriptors are passed, so a dynamic iLBC number in the
							// offer is not matched here.
							int avpnew = locateMatchingCodec(availableCodecs, null);
							if(avpold!=avpnew)
							{
								printLog("RE-INVITE/MODIFY Re Lunch Media",1);
								boolean spkr=getSpeakerOn(ac.c_id);
								closeMediaApplication(ac.c_id);
								ac.sdp=sdp;
								launchMediaApplication(ac);
								for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();)
								{
									AbstractMediaLauncher media= iterator.next();
									if(media.getCallId()==ac.c_id)
									{
										media.speaker(spkr);
									}
								}
							}
						} else {
							printLog("ReInvite error: no active calls were found");
							return;
						}
						// Any re-INVITE on a call in progress is recorded as a remote hold, or as
						// both held if it was already held locally, while the state stays INCALL.
						if(ac.hold == HoldType.UA_LOCAL_HOLD)
							ac.hold = HoldType.UA_BOTH_HOLD;
						else
							ac.hold = HoldType.UA_REMOTE_HOLD;
						changeStatus(ac.state,ac.c_id);
					}
					else
					{
						// Calls in other states, such as outgoing or incoming, just restart media
						// from their current SDP.
						printLog("RE-INVITE/MODIFY Re Lunch Media On State "+ac.state,1);
						launchMediaApplication(ac);
					}
					
					// Whenever SDP was offered, the answer is rebuilt with newCall false, reusing
					// the port below the counter, and sent with the accept below.
					createAnswer(remote_sdp, useGSM, ac, false);
				}
				call.accept(ac.sdp);
			}
		}
	}

	/** Picks the preferred codec (G729, PCMA, PCMU, then iLBC) that both sides support, or NA_TYPE. */
	private int locateMatchingCodec(
			Vector<String> availableCodecs,Vector<MediaDescriptor> medias) {
		boolean found=false;
		int avpnew;
		// One bit for each codec that is both offered and in the profile list: 0x1 PCMU, 0x2 PCMA,
		// 0x4 G729, 0x8 iLBC. The order of the remote list does not matter because priority is
		// applied after the loop.
		byte availCodec=0;
		for(int i=0;i<availableCodecs.size()&&!found;i++)
		{
			avpnew = Integer.valueOf(availableCodecs.elementAt(i));
			switch (avpnew) {
			case PayloadTypes.G711_ULAW:
				for(int j=0;j<SipCallsAgentProfile.codecs.length;j++)
				{
					if(SipCallsAgentProfile.codecs[j]==PayloadTypes.G711_ULAW)
					{
						availCodec |= 0x1;
						break;
					}
				}
				break;
			case PayloadTypes.G711_ALAW:
				for(int j=0;j<SipCallsAgentProfile.codecs.length;j++)
				{
					if(SipCallsAgentProfile.codecs[j]==PayloadTypes.G711_ALAW)
					{
						availCodec |= 0x2;
						break;
					}
				}
				break;
			case PayloadTypes.G729:
				for(int j=0;j<SipCallsAgentProfile.codecs.length;j++)
				{
					if(SipCallsAgentProfile.codecs[j]==PayloadTypes.G729)
					{
						availCodec |= 0x4;
						break;
					}
				}
				break;
			case PayloadTypes.iLBC:
				for(int j=0;j<SipCallsAgentProfile.codecs.length;j++)
				{
					if(SipCallsAgentProfile.codecs[j]==PayloadTypes.iLBC)
					{
						availCodec |= 0x8;
						break;
					}
				}
				break;
				
				
			// Any other number is checked as a possible dynamic iLBC. If the rtpmap attribute of
			// any media descriptor mentions ilbc (case ignored) and the profile allows iLBC, the
			// iLBC bit is set, and the codecs map and PayloadTypes.dynamiciLBC are switched to
			// this number. For example, an offered 97 with an iLBC rtpmap makes 97 the dynamic
			// iLBC number.
			default:
				// a dynamic payload type may carry iLBC
				if(medias==null)
					break;
				for(MediaDescriptor medsc : medias)
				{
					AttributeField rtpmapField=medsc.getAttribute("rtpmap");
					if(rtpmapField!=null)
					{
						String val= rtpmapField.getAttributeValue();
						if(val!=null&&val.toLowerCase().contains("ilbc"))
						{
							for(int j=0;j<SipCallsAgentProfile.codecs.length;j++)
							{
								if(SipCallsAgentProfile.codecs[j]==PayloadTypes.iLBC)
								{
									availCodec |= 0x8;
									if(codecs.get(PayloadTypes.dynamiciLBC)==null||PayloadTypes.dynamiciLBC!=avpnew)
									{
									codecs.remove(PayloadTypes.dynamiciLBC);
									codecs.put(avpnew, "iLBC");
									}
									PayloadTypes.dynamiciLBC=avpnew;
									avpnew=PayloadTypes.iLBC;
									break;
								}
							}
						}
					}
					if(found)
						break;
				}
			}
		}
		// Priority is fixed: G729, then PCMA, then PCMU, then iLBC. A remote list of PCMU, PCMA
		// and G729 with all three in the profile yields G729; a profile without G729 yields PCMA.
		if((availCodec & 0x4)!=0)
		{
			avpnew=PayloadTypes.G729;
		}
		else if((availCodec & 0x2)!=0)
		{
			avpnew=PayloadTypes.G711_ALAW;	
		}
		else if((availCodec & 0x1)!=0)
		{
			avpnew=PayloadTypes.G711_ULAW;
		}
		else if((availCodec & 0x8)!=0)
		{
			avpnew=PayloadTypes.iLBC;
		}
		else
			avpnew=PayloadTypes.NA_TYPE;
		return avpnew;
	}
	
	
	/** When a 180 Ringing is received. */ 
	@Override
	public void onCallRinging(Call call, Message resp)
	{
		printLog("onCallRinging()",5);
		
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",1);
		}
		else if(ac.state == CallState.UA_STATE_IDLE)
		{
			printLog("The current call is on invalid state",1);
		}
		else if(isRejecting)
		{
			printLog("The current call is on rejecting process",1);
			
		}
		else
		{
			// A 180 without SDP plays the looping ringback tone unless one is already playing. A
			// 180 with SDP (early media) is merged and media starts at once, except in no-offer
			// mode.
			String remote_sdp=call.getRemoteSessionDescriptor();
			if (remote_sdp==null||remote_sdp.length()==0)
			{	
				printLog("RINGING",1);
				if(Receiver.ringbackPlayer==null||!Receiver.ringbackPlayer.isPlaying())
				{
					Receiver.ringbackPlayer = MediaPlayer.create(Receiver.mContext,R.raw.ringback);
					Receiver.ringbackPlayer.setLooping(true);
					// Both channels get the AudioTrack maximum volume scaled by the ear gain
					// setting.
					Receiver.ringbackPlayer.setVolume(AudioTrack.getMaxVolume()*Settings.getEarGain(),AudioTrack.getMaxVolume()*Settings.getEarGain());
					Receiver.ringbackPlayer.start();
				}
			}
			else 
			{	printLog("RINGING(with SDP)",1);
				if (!user_profile.no_offer)
				{
					sessionProduct(new SessionDescriptor(remote_sdp), ac);
					launchMediaApplication(ac);
				}
			}
		}
	}
	
	
	/** When a 2xx is received. */ 
	@Override
	public void onCallAccepted(Call call, String sdp, Message resp)
	{
		printLog("onCallAccepted()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("ACCEPTED/CALL",1);
			// A 2xx for a call that is neither outgoing nor completing a transfer is ended through
			// hangup.
			if((ac.state!=CallState.UA_STATE_OUTGOING_CALL) && (ac.state!=CallState.UA_STATE_TRANSFERING))
			{	printLog("ACCEPTED/CALL Ignoring",1);
				hangup(ac.c_id);
			}
			else
			{
				if(isRejecting){
					printLog("ACCEPTED/CALL During reject",1);
				}
				else
				{
			printLog("ACCEPTED/CALL State: "+ac.state,1);
					SessionDescriptor remote_sdp = new SessionDescriptor(sdp);
			// In no-offer mode the 200 carries the peer's offer, so the answer is built now and
			// sent in the ACK. Otherwise the 200 is the answer and is merged into the call's SDP.
			if (user_profile.no_offer)
			{	 
						createAnswer(remote_sdp, useAudioCompression(), ac, false);
				call.ackWithAnswer(ac.sdp);
			} else {
						sessionProduct(remote_sdp, ac);
			}	

			// A call that completes a transfer reports its answer to the transferor.
			boolean transfering = ac.state==CallState.UA_STATE_TRANSFERING;
			ac.state = CallState.UA_STATE_INCALL;
					// Any early-media launcher from onCallRinging is closed first. With the call
					// already INCALL, launchMediaApplication would otherwise re-INVITE this call
					// instead of replacing its old launcher.
					closeMediaApplication(ac.c_id);
			launchMediaApplication(ac);
			// For a transfer, the final status line is sent as a NOTIFY on the original call (p_c)
			// when that link is set.
			if (transfering)
			{
				StatusLine status_line=resp.getStatusLine();
				int code=status_line.getCode();
				String reason=status_line.getReason();
				
				if (ac.p_c!=null)
							ac.p_c.c.notify(code,reason);
			}
					changeStatus(ac.state,ac.c_id);
				}
			} 
		}
	}

	
	/** When a ACK is received. */ 
	@Override
	public void onCallConfirmed(Call call, String sdp, Message ack)
	{
		printLog("onCallConfirmed()",5);
		
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{		
			printLog("CONFIRMED/CALL: "+ac.state,1);
			// If the call is still marked incoming when the ACK arrives, the answer is completed
			// here: the state becomes INCALL and media starts.
			if (ac.state==CallState.UA_STATE_INCOMING_CALL)
			{
				ac.state = CallState.UA_STATE_INCALL;
				changeStatus(ac.state,ac.c_id);
				launchMediaApplication(ac);
		}
			else if(ac.state==CallState.UA_STATE_REDIRECTING)
			{
				printLog("Redirecting complete, remove call",1);
				calls.removeCall(ac);
			}
			// Narrow the call to a single codec when the peer lists several
			else if(ac.state==CallState.UA_STATE_INCALL)
			{
				// When the ACK's SDP lists more than one of PCMU, PCMA and G729, a re-INVITE
				// narrows the call to one codec: the current one if still listed, else G729, PCMA
				// or PCMU in that order. With at most one, media is relaunched from the ACK's SDP
				// only when the current codec is absent.
				printLog("CONFIRMED/CALL: Verify Codec In Use",1);
				SessionDescriptor sdpnew;
				if(sdp==null)
					return;
				int counter = 0;
				byte availCodec=0;
				int avpnew;
				boolean matchingCodecs=false;
				sdpnew = new SessionDescriptor(sdp);
				SessionDescriptor currentSdp=new SessionDescriptor(ac.sdp);
				// The first format in the call's SDP is treated as the codec in use.
				int avpold = Integer.valueOf(currentSdp.getMediaDescriptor("audio").getMedia().getFormatList().firstElement());
				// This call's own media port, which the re-INVITE advertises again.
				int callAudioPort = currentSdp.getMediaDescriptor("audio").getMedia().getPort();
				Vector<String> availableCodecs=sdpnew.getMediaDescriptor("audio").getMedia().getFormatList();
				for(int i=0;i<availableCodecs.size();i++)
				{
					avpnew = Integer.valueOf(availableCodecs.elementAt(i));
					switch (avpnew) {
					case PayloadTypes.G711_ULAW:
						availCodec |= 0x1;
						counter++;
						break;
					case PayloadTypes.G711_ALAW:
						availCodec |= 0x2;
						counter++;
						break;
					case PayloadTypes.G729:
						availCodec |= 0x4;
						counter++;
						break;
					default:
						break;
				}
					if(avpnew==avpold)
						matchingCodecs=true;
				}
				if(counter>1)
				{
					//Create Reinvite Packet.
					currentSdp.removeMediaDescriptors();
					currentSdp.removeAttributes();
					OriginField tmpOrig=currentSdp.getOrigin();
					// The origin's session version goes up by one for the changed offer, and the
					// old media and attributes are dropped before the single-codec audio line is
					// added; version 3 becomes 4.
					long session_version = (Long.parseLong(tmpOrig.getSessionVersion())+1);
					OriginField newOrig=new OriginField(tmpOrig.getUserName(),tmpOrig.getSessionId(),String.valueOf(session_version),tmpOrig.getAddress());
					currentSdp.setOrigin(newOrig);
					ac.sdp=currentSdp.toString();
					
					int[] avps=new int[1];
					if(matchingCodecs)
						avps[0]=avpold;
					else if((availCodec & 0x4)!=0)
					{
						avps[0]=PayloadTypes.G729;
					}
					else if((availCodec & 0x2)!=0)
					{
						avps[0]=PayloadTypes.G711_ALAW;	
					}
					else if((availCodec & 0x1)!=0)
					{
						avps[0]=PayloadTypes.G711_ULAW;
					}
					
					addMediaDescriptor ("audio", callAudioPort,avps,user_profile.audio_sample_rate,ac);
					// Sent directly on this callback thread, with no delay.
					runReInvite(null, ac.sdp.toString(), 0, ac);
				}
				else
				{
					printLog("CONFIRMED/CALL: Counter = "+counter,1);
					if(!matchingCodecs)
					{
						closeMediaApplication(ac.c_id);
						ac.sdp=sdp;
						launchMediaApplication(ac);
					}
				}
			}
			// An ACK on any tracked call starts the automatic hang-up timer when one is set; with
			// no id, that timer picks the first active call.
			if (user_profile.hangup_time>0)
				automaticHangup(user_profile.hangup_time);
		}
	}

	/** When a re-INVITE is accepted. */
	@Override
	public void onCallReInviteAccepted(Call call,String sdp,Message resp)
	{
		printLog("onCallReInviteAccepted()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("RE-INVITE-ACCEPTED/CALL",1);
			// On a held call, an accepted re-INVITE is the resume. The local hold ends and media
			// is resumed or un-held, depending on the audio configuration. In a conference, each
			// pair of launchers is registered with each other's noise gate and echo canceller.
			if (ac.state==CallState.UA_STATE_HOLD)
			{
				switch(ac.hold)
				{
				case UA_LOCAL_HOLD: 					
					ac.state = CallState.UA_STATE_INCALL;
					ac.hold = HoldType.UA_IDLE_HOLD;
					
					printLog("RE-INITIATE START",1);
					if(!AudioConfiguration.get().getSupportVoIPnGSM()) {
						resumeMediaApplication(ac.c_id);	
					} else {
						unHoldMediaApplication(ac.c_id);
					}

					if(on_conference)
					{
						printLog("RE-INITIATE Setting Conference",1);
						for(int i=0;i<audio_app.size();i++)
						{
							for(int j=i+1;j<audio_app.size();j++)
							{
								AbstractMediaLauncher media=audio_app.elementAt(i);
								AbstractMediaLauncher mediaLuncher = audio_app.elementAt(j);
								
								if(!mediaLuncher.equals(media))
								{

									media.registerForIncomingRtp(mediaLuncher.getAdaptiveNoiseGate());
									media.registerForEchoCanceller(mediaLuncher.getEchoCancellerObject());
									
									mediaLuncher.registerForIncomingRtp(media.getAdaptiveNoiseGate());
									mediaLuncher.registerForEchoCanceller(media.getEchoCancellerObject());
								}
							}
						}
					}
					changeStatus(ac.state,ac.c_id);
					printLog("RE-INITIATE STOP",1);
					break;
				// If the remote side was holding, this accept makes the call held on both sides.
				case UA_REMOTE_HOLD:
					ac.hold = HoldType.UA_BOTH_HOLD;
					break;
				default:
					break;
				}
			} else {
				SessionDescriptor tmpSdp = new SessionDescriptor(sdp);
				AttributeField inactive = tmpSdp.getAttribute("inactive");
				
				AttributeField sendonly = tmpSdp.getAttribute("sendonly");
				AttributeField recvonly = tmpSdp.getAttribute("recvonly");
				
				ConnectionField tmpOrg = tmpSdp.getConnection();
				if ((tmpOrg != null && tmpOrg.getAddress().indexOf("0.0.0.0") > -1) ||
						inactive!=null || sendonly!=null || recvonly!=null || 
						!ApplicationContext.get().getResources().getBoolean(R.bool.bool_req_hold_confirm)) {
					printLog("RE-INITIATE Will set to Hold: "+tmpOrg,1);
					ac.state = CallState.UA_STATE_HOLD;
					ac.hold = HoldType.UA_LOCAL_HOLD;
					changeStatus(ac.state,ac.c_id);
					// Without VoIP-with-GSM support the launcher is stopped; with it, the launcher
					// is held.
					if(!AudioConfiguration.get().getSupportVoIPnGSM()) {
						stopMediaApplication(ac.c_id);
					} else {
						holdMediaApplication(ac.c_id);
					}
				} else {
					printLog("RE-INITIATE Won't set to Hold. Origin: "+tmpOrg+" inactive: "+inactive,1);
				}
			}
		}
	}
	
	/**
	 * Only logs. The call's state and SDP stay as reInvite left them, including the raised session
	 * version.
	 */
	@Override
	public void onCallReInviteRefused(Call call, String reason, Message resp)
	{
		printLog("onCallReInviteRefused()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("RE-INVITE-REFUSED ("+reason+")/CALL",1);
		}
	}


	/** When a negative response is received. */ 
	@Override
	public void onCallRefused(Call call, String reason, Message resp)
	{
		printLog("onCallRefused()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("REFUSED ("+reason+")",1);
			StatusLine status_line=resp.getStatusLine();
			int code=status_line.getCode();
			String resReason;
			// A 403 sets no_credit only for a provider profile. The no-credit string is shown as a
			// toast when it is not empty; otherwise the error handler gets 403 if that code has a
			// known reason phrase.
			switch (code) {
			case 403:
				if(SipCallsAgentProfile.is_provider&&code==403)
				{
					MmxLog.w("SipCallsAgent: onCallRefused: IS Provider active: nocredit code: "+code);
					no_credit=true;
					}
				
				Context context = ApplicationContext.get();
				String error403 = context.getString(R.string.is_no_credit);
				
				if(error403 != null && error403.length() > 0)
					BackgroundToast.showText(context, error403, Toast.LENGTH_LONG);
				else
				{
					resReason =BaseSipResponses.reasonOf(code);
					if (resReason != null && resReason.trim().length()>0)	
						Receiver.getvoipErrorHandler().handleError(403);
				}
				break;

			// Other codes reach the error handler only when BaseSipResponses knows a reason phrase
			// for them.
			default:
				resReason =BaseSipResponses.reasonOf(code);
				if (resReason != null && resReason.trim().length()>0)	 
					try
					{
						Receiver.getvoipErrorHandler().handleError(code);
					}
					catch (NumberFormatException e)
					{
						printLog("Invalid Call Refused Error Code: "+resReason,1);
					}
				break;
			}
			
			// A refused transfer call reports the code back to the original call by NOTIFY.
			if(ac.state == CallState.UA_STATE_TRANSFERING)
			{
				ac.p_c.c.notify(code, reason);
			}
		// Media and the registry entry are removed, which also hangs up the SIP call. The shared
		// call info for this id is set to the outgoing state, and IDLE is reported.
		closeMediaApplication(ac.c_id);
		calls.removeCall(ac);
		SipCallInfo callInf = Receiver.ccCallMgr.getCallInfo(ac.c_id);
		if (callInf != null)
		{
			callInf.setSipCallAgentState(SipCallsAgent.CallState.UA_STATE_OUTGOING_CALL);
			Receiver.ccCallMgr.setCallInfo(callInf);
		}
		changeStatus(CallState.UA_STATE_IDLE,ac.c_id);
	}	
	}
	
	
	/** When a 3xx is received. */ 
	@Override
	public void onCallRedirection(Call call, String reason, Vector<String> contact_list, Message resp)
	{
		printLog("onCallRedirection()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			// Only the first contact of the 3xx is tried, on the same call object, through the
			// one-argument call.
			printLog("REDIRECTION ("+reason+")",1);
			// re-call the first contact
		ac.c.call(contact_list.elementAt(0));
	}
	}				

	
	/** When a CANCEL is received. */ 
	@Override
	public void onCallCanceling(Call call, Message cancel)
	{
		printLog("onCallCanceling()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			// A CANCEL from the caller ends a ringing call: media is closed, the entry is removed
			// (which also hangs up the SIP call), and IDLE is reported.
			printLog("CANCEL",1);
		closeMediaApplication(ac.c_id);
		calls.removeCall(ac);
			changeStatus(CallState.UA_STATE_IDLE,ac.c_id);
		}
	}


	
	/** When a BYE is received. */ 
	@Override
	public void onCallClosing(Call call, Message bye)
	{
		printLog("onCallClosing()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("Call not found",5);
		}
		else if(ac.state == CallState.UA_STATE_TRANSFERING)
		{
			// A BYE on a call marked TRANSFERING does not close it; the call is set back to
			// INCALL.
			printLog("CLOSE PREVIOUS CALL",1);
			ac.state = CallState.UA_STATE_INCALL;
		}
		else
		{
			printLog("CLOSE",1);
			// Leaving a conference unlinks every launcher from shared RTP before this call's media
			// is closed.
			if(on_conference)
			{
				for(int i=0;i<audio_app.size();i++)
				{
					AbstractMediaLauncher media=audio_app.elementAt(i);
					media.unregisterForIncomingRtp();
				}
			}
			on_conference=false;
			closeMediaApplication(ac.c_id);
			calls.removeCall(ac);
			changeStatus(CallState.UA_STATE_IDLE,ac.c_id);
		}
	}


	/** When a response is received for a BYE. */ 
	@Override
	public void onCallClosed(Call call, Message resp)
	{
		printLog("onCallClosed()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("Call not found",1);
		}
		else
		{
			// The response to our BYE removes the entry; hangup has already closed the media.
			printLog("CLOSE/OK",1);
			
		calls.removeCall(ac);
			changeStatus(CallState.UA_STATE_IDLE,ac.c_id);
		}
	}

	
	/** When no response is received to an INVITE or BYE */ 
	@Override
	public void onCallTimeout(Call call)
	{
		printLog("onCallTimeout()",5);
		AbstractCall ac = calls.getCall((ExtendedCall)call);
		if(ac == null)
		{
			printLog("Call not found",5);
		}
		else
		{
		// A transfer call that timed out reports 408 by NOTIFY on its own SIP call before the
		// entry is removed and IDLE is reported.
		if (ac.state==CallState.UA_STATE_TRANSFERING)
		{
			int code=408;
			String reason="Request Timeout";
			ac.c.notify(code,reason);
		}			

			printLog("NOT FOUND/TIMEOUT",1);
		calls.removeCall(ac);
			changeStatus(CallState.UA_STATE_IDLE,ac.c_id);
	}
	}

	
	// ********************** CallTransferServer callbacks **********************

	@Override
	public void onCallTransfer(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer)
	{	
		printLog("onCallTransfer()",5);
		AbstractCall ac = calls.getCall(call);
		if(ac == null)
		{
			printLog("Call not found",5);
		}
		else
		{
			// On a REFER, the transfer is accepted and a new call without credentials is placed to
			// the refer-to target with the current call's SDP. It is marked TRANSFERING and linked
			// through p_c, so onCallAccepted and onCallRefused can report back.
			printLog("Transfer to "+refer_to.toString(),1);
			call.acceptTransfer();
			ExtendedCall c=new ExtendedCall(sip_provider,user_profile.from_url,user_profile.contact_url,this);
			AbstractCall ac_t = new AbstractCall();
			ac_t.c = c;
			ac_t.state = CallState.UA_STATE_TRANSFERING;
			ac_t.p_c = ac;
			
			calls.addCall(ac_t);
			
			c.call(refer_to.toString(),ac.sdp,null);
		}
	}


	@Override
	public void onCallTransferAccepted(ExtendedCall call, Message resp)
	{	
		// Only logs; the outcome of the transfer arrives later through onCallTransferSuccess or
		// onCallTransferFailure.
		printLog("onCallTransferAccepted()",5);
		if(calls.getCall(call) == null)
		{
			printLog("Call not found",5);
		}
		else
		{
			printLog("Transfer accepted",1);
		}
	}


	@Override
	public void onCallTransferRefused(ExtendedCall call, String reason, Message resp)
	{	
		// Only logs; the call keeps its state and media.
		printLog("onCallTransferRefused()",5);
		if(calls.getCall(call) == null)
		{
			printLog("Call not found",5);
		}
		else
		{
			printLog("Transfer refused",1);
		}
	}


	@Override
	public void onCallTransferSuccess(ExtendedCall call, Message notify)
	{	
		// A NOTIFY reporting a successful transfer ends the transferor's own call.
		printLog("onCallTransferSuccess()",5);
		if(calls.getCall(call) == null)
		{
			printLog("Call not found",5);
		}
		else
		{
			printLog("Transfer successed",1);
			// Through the agent, so the call's media ends with it.
			hangup(calls.getCall(call).c_id);
		}
	}


	@Override
	public void onCallTransferFailure(ExtendedCall call, String reason, Message notify)
	{	
		printLog("onCallTransferFailure()",5);
		if(calls.getCall(call) == null)
		{
			printLog("NOT the current call",5);
		}
		else
		{
			printLog("Transfer failed",1);
		}
	}
	
	void reInvite(final String contact, final int delay_time, final int...params)
	{
		int call_id = -1;
		if(params.length > 0)
			call_id = params[0];
		int holdotherCalls=1;
		if(params.length > 1)
			holdotherCalls = params[1];
		AbstractCall call = null;
		if(call_id != -1){
			call = calls.getCallById(call_id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
				call = cs[0];
			else
			{
				printLog("ReInvite error: no active call");
				return;
			}
			if(call == null){
				printLog("ReInvite error: no active call was found");
				return;
			}
		}
		
		// change own sdp
		SessionDescriptor sdp = new SessionDescriptor(call.sdp);
		final SessionDescriptor new_sdp = new SessionDescriptor();
		// The session version is raised by one and also written back into the call's own SDP, so
		// the next re-INVITE continues from it: version 5 becomes 6 in both.
		long session_version = Long.parseLong(sdp.getOrigin().getSessionVersion())+1;
		new_sdp.setOrigin(sdp.getOrigin().getUserName(),sdp.getOrigin().getSessionId(),String.valueOf(session_version),sdp.getOrigin().getAddress());
		new_sdp.setSessionName(sdp.getSessionName());
		new_sdp.setTime(new TimeField());
		if (call.state==CallState.UA_STATE_INCALL)
		{	// set on hold
			new_sdp.setConnection(new ConnectionField("IP4","0.0.0.0"));
			new_sdp.addAttribute(new AttributeField("inactive"));
		} else
		{	// resume from hold
			new_sdp.setConnection(new ConnectionField("IP4",IpAddress.localIpAddress));
			if(holdotherCalls>0)
			{
				for (Iterator<AbstractMediaLauncher> iterator = audio_app.iterator(); iterator.hasNext();) 
				{
					AbstractMediaLauncher media= iterator.next();
					if(media.getCallId()!=call.c_id)
					{
						int id = media.getCallId();
						AbstractCall tmpCall = calls.getCallById(id);
						if(tmpCall.state == CallState.UA_STATE_INCALL)
							reInvite(null, 0, media.getCallId(),0);
					}
				}
			}
		}
		// Media lines are copied unchanged from the call's SDP; only the connection, attributes
		// and origin differ.
		new_sdp.addMediaDescriptors(sdp.getMediaDescriptors());
		sdp.setOrigin(new_sdp.getOrigin());
		call.sdp=sdp.toString();
		// The request is sent on a new thread, so the delay is waited out without blocking the
		// caller.
		final AbstractCall call1 = call;
		(new Thread("runReInvite"){public void run() {runReInvite(contact,new_sdp.toString(),delay_time,call1);}}).start();
}
	
	/**
	 * Waits delay_time seconds, then sends the modify only if the call's isOnCall is true. If the
	 * sleep is interrupted, this is logged and the request is still sent.
	 */
	private void runReInvite(String contact, String body, int delay_time, AbstractCall call)
	{
		if (delay_time>0)
			try
			{	Thread.sleep(delay_time*1000);
			}
			catch (Exception e){
				printLog("ReInvite Exc: "+e.getMessage());
				e.printStackTrace();
				}
		if(call!=null&&call.c.isOnCall())
		{
			printLog("RE-INVITING/MODIFYING");
			
			call.c.modify(contact, body);
		}
	}

	/**
	 * Transfers the call in params[0], or else the first active call other than destCallId, to the
	 * existing call destCallId, on a new thread after the delay. Nothing happens when destCallId
	 * is -1 or no other call is found.
	 */
	void attendedCallTransfer(final int destCallId,final int delay_time,final int...params)
	{
		int call_id = -1;
		if(params.length > 0)
			call_id = params[0];
		AbstractCall tmpCall = null;
		AbstractCall call = null;
		if(destCallId != -1){
			final AbstractCall destCall = calls.getCallById(destCallId);
			
			if(call_id == -1){
				AbstractCall[] cs = calls.getActiveCalls();
				for (AbstractCall c : cs) {
					if(c!=null&&c.c_id!=destCallId)
					{
						tmpCall = c;
						break;
					}
				}
			}
			else
				tmpCall = calls.getCallById(call_id);
			
			if(tmpCall!=null){
				call = tmpCall;
				final AbstractCall call1 = call;
				(new Thread("runCallTransfer"){public void run() {runAttendedCallTransfer(call1,destCall,delay_time);}}).start();
			}
		}
	}
	/**
	 * Both calls must still be in progress after the delay for the attended REFER to be sent.
	 */
	private void runAttendedCallTransfer(AbstractCall call, AbstractCall destCall,int delay_time)
	{
		if (delay_time>0)
			try
			{	Thread.sleep(delay_time*1000);
			}
			catch (Exception e) {e.printStackTrace();}
		if(call!=null&&call.c.isOnCall()&&destCall!=null&&destCall.c.isOnCall())
		{
			printLog("ATTENDED REFER/TRANSFER");
		
			call.c.attendedTransfer(destCall.c);
		}
	}
	
	
	/**
	 * Blind transfer: the target is completed by formUrl before the thread starts, and with no id
	 * the first active call is transferred.
	 */
	void callTransfer(final String transfer_to,final int delay_time,int...params)
	{
		int call_id = -1;
		if(params.length > 0)
			call_id = params[0];
		final String to = formUrl(transfer_to);		
		AbstractCall call = null;
		if(call_id != -1){
			call = calls.getCallById(call_id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
				call = cs[0];
		}
		final AbstractCall call1 =call;
		(new Thread("runCallTransfer"){public void run() {runCallTransfer(to,delay_time,call1);}}).start();
	
	}
	/**
	 * After the delay, the REFER is sent only if a call was found and it is still in progress; the
	 * result comes back through the onCallTransfer callbacks.
	 */
	private void runCallTransfer(String transfer_to, int delay_time, AbstractCall call)
	{
		if (delay_time>0)
				try
				{	Thread.sleep(delay_time*1000);
				}
				catch (Exception e) {e.printStackTrace();}
			if(call!=null&&call.c.isOnCall())
			{
				printLog("REFER/TRANSFER");
				
				call.c.transfer(transfer_to);
			}
	}

	
	/**
	 * Picks the call now, by id or as the first incoming call, and accepts it after delay_time
	 * seconds on a new thread. accept is given the saved c_id, so a call that ended in the
	 * meantime is not found and accept returns false.
	 */
	void automaticAccept(final int delay_time, final int...params)
	{
		int call_id = -1;
		if(params.length > 0)
			call_id = params[0];
		AbstractCall call = null;
		if(call_id == -1){
			call = calls.getCallByState(CallState.UA_STATE_INCOMING_CALL);
		}
		else
			call = calls.getCallById(call_id);
		
		final AbstractCall call1 = call;		
		(new Thread("runAutomaticAccept") {public void run() {runAutomaticAccept(delay_time,call1);}}).start();
	}
	private void runAutomaticAccept(int delay_time, AbstractCall call)
	{
		if (delay_time>0)
				try
			{	Thread.sleep(delay_time*1000);
			}
			catch (Exception e) {e.printStackTrace();}
			if(call!=null)
			{
				printLog("AUTOMATIC-ANSWER");
				accept(call.c_id);
			}
	}
	
	
	/**
	 * The call is chosen when the timer starts, not when it fires, and hangup is skipped if that
	 * call is no longer in progress by then.
	 */
	void automaticHangup(final int delay_time,final int...params)
	{
		int call_id = -1;
		if(params.length > 0)
			call_id = params[0];
		AbstractCall call = null;
		if(call_id != -1){	
			call = calls.getCallById(call_id);
		}else{
			AbstractCall[] cs = calls.getActiveCalls();
			if(cs != null && cs.length > 0)
				call = cs[0];
		}
		
		final AbstractCall call1 = call;
		(new Thread("runAutomaticHangup") {public void run() {runAutomaticHangup(delay_time,call1);}}).start();
	}
	private void runAutomaticHangup(int delay_time, AbstractCall call)
	{
		if (delay_time>0)
				try
			{	Thread.sleep(delay_time*1000);
			}
			catch (Exception e) {e.printStackTrace();}
			if(call!=null&&call.c.isOnCall())
			{
				printLog("AUTOMATIC-HANGUP");
				hangup(call.c_id);
			}
	}
	
	
	/**
	 * True when at least one call is incoming, outgoing, in progress or held; the array from Calls
	 * can have null slots at the end, which are skipped.
	 */
	protected boolean getActiveCalls() {
		Object[] arr=calls.getActiveCalls();
		if(arr!=null && arr.length>0)
		{
			for(int i=0;i<arr.length;i++)
			{
				Object tmp=arr[i];
				if(tmp!=null)
					return true;
			}
		}
		return false;
	}
	//--------------------------CALL CLASS------------------------
	 class AbstractCall
	{
		/**
		 * The stack's call object; Calls.removeCall sets it to null after hanging up.
		 */
		public ExtendedCall c;
		/**
		 * Local SDP as text, rebuilt on each offer, answer or re-INVITE.
		 */
		public String sdp;
		public CallState state;
		public HoldType hold;
		
		/**
		 * Agent-wide numeric id assigned by Calls.addCall; -1 until the call is added.
		 */
		public int c_id;
		/**
		 * For a transfer call, the original call that received the REFER.
		 */
		public AbstractCall p_c;
		/**
		 * SIP Call-ID string passed to listen; empty for other calls.
		 */
		public String call_id;
		
		public AbstractCall()
		{
			state = CallState.UA_STATE_IDLE;
			hold = HoldType.UA_IDLE_HOLD;
			
			c_id = -1;
			p_c = null;
			call_id="";
		}
	}
	/**
	 * Ordered list of tracked calls, with synchronized lookups by ExtendedCall, c_id or state;
	 * each lookup returns the first match in insertion order.
	 */
	class Calls
	{
		/**
		 * Next c_id. It only ever goes up by one per addCall, so ids are not reused while the
		 * agent lives.
		 */
		private int index=0;
		List<AbstractCall> calls = new ArrayList<AbstractCall>();
		public Calls()
		{
			
		}
		
		/**
		 * Hangs up the SIP call, clears the reference so lookups by ExtendedCall cannot match it
		 * again, then drops the entry.
		 */
		public synchronized void removeCall(AbstractCall call)
		{
			call.c.hangup();
			call.c=null;
			calls.remove(call);
		}
		
		public synchronized void addCall(AbstractCall call)
		{
			call.c_id = index++;
			calls.add(call);
		}
		
		public boolean isFound(AbstractCall call)
		{
			return (calls.indexOf(call) >= 0);
		}
		
		/**
		 * Counts calls in the four live states; IDLE listeners and calls that are transferring or
		 * redirecting are not counted.
		 */
		public synchronized int activeCalls()
		{
			int count = 0;
			Iterator<AbstractCall> it = calls.listIterator();
			while(it.hasNext())
			{	
				AbstractCall abs_call = it.next();
				if ((abs_call.state == CallState.UA_STATE_INCOMING_CALL) ||
						(abs_call.state == CallState.UA_STATE_OUTGOING_CALL) ||
						(abs_call.state == CallState.UA_STATE_INCALL) ||
						(abs_call.state == CallState.UA_STATE_HOLD))
				{	
				count++;
				}
			}
			return count;
		}
		/**
		 * Copy of every call in list order, or null when the list is empty.
		 */
		public synchronized AbstractCall [] getAllCalls()
		{
			AbstractCall[] active_calls=null;
			int size = calls.size();
			int count = 0;
			if(size > 0)
			{
				active_calls = new AbstractCall[size];
				Iterator<AbstractCall> it = calls.listIterator();
				while(it.hasNext())
				{	
					AbstractCall abs_call = it.next();
					active_calls[count++] = abs_call;
				}
			}
				
			return active_calls;
		}
		
		/**
		 * The array has one slot per tracked call but is filled only with live calls from the
		 * front, so the last slots can be null; null when the list is empty. For example, an IDLE
		 * listener plus an INCALL call gives [INCALL call, null].
		 */
		public synchronized AbstractCall [] getActiveCalls()
		{
			AbstractCall[] active_calls=null;
			int size = calls.size();
			int count = 0;
			if(size > 0)
			{
				active_calls = new AbstractCall[size];
				Iterator<AbstractCall> it = calls.listIterator();
				while(it.hasNext())
				{	
					AbstractCall abs_call = it.next();
					if ((abs_call.state == CallState.UA_STATE_INCOMING_CALL) ||
							(abs_call.state == CallState.UA_STATE_OUTGOING_CALL) ||
							(abs_call.state == CallState.UA_STATE_INCALL) ||
							(abs_call.state == CallState.UA_STATE_HOLD))
					{	
						active_calls[count++] = abs_call;
					}
				}
			}
				
			return active_calls;
		}

		/**
		 * Returns the first IDLE call, which listen uses as the waiting listener; calls ended by
		 * hangup are also IDLE until a callback removes them.
		 */
		public synchronized AbstractCall activeListener()
		{
			
			AbstractCall activeCall = null;
			
			Iterator<AbstractCall> it = calls.listIterator();
			while(it.hasNext())
			{	
				AbstractCall abs_call = it.next();
				if (abs_call.state == CallState.UA_STATE_IDLE)
				{	
					activeCall = abs_call;
					break;
				}
			}
				
			return activeCall;
		}

		public boolean isEmpty() {
			return calls.isEmpty();
		}
		
		/**
		 * Matches by reference identity of the stack's call object.
		 */
		public synchronized AbstractCall getCall(ExtendedCall c)
		{
			AbstractCall activeCall = null;
			
			Iterator<AbstractCall> it = calls.listIterator();
			while(it.hasNext())
			{	
				AbstractCall abs_call = it.next();
				if (abs_call.c == c)
				{
					activeCall = abs_call;
					break;
				}
			}
			
			return activeCall;
		}
		
		/**
		 * An id of -1 never matches here, unlike the launcher lookup in the agent.
		 */
		public synchronized AbstractCall getCallById( int id)
		{
			if(id != -1){
				
				Iterator<AbstractCall> it = calls.listIterator();
				while(it.hasNext())
				{	
					AbstractCall abs_call = it.next();
					if (abs_call.c_id == id)
					{
						return abs_call;
					}
				}
			}
			return null;
		}
		/**
		 * Returns the first call in the given state, or null.
		 */
		public synchronized AbstractCall getCallByState(CallState state)
		{
			AbstractCall activeCall = null;
			
			Iterator<AbstractCall> it = calls.listIterator();
			while(it.hasNext())
			{	
				AbstractCall abs_call = it.next();
				if (abs_call.state == state)
				{
					activeCall = abs_call;
					break;
				}
			}
			
			return activeCall;
		}
	}
	
	/**
	 * Per-call states; Calls treats only INCOMING_CALL, OUTGOING_CALL, INCALL and HOLD as live.
	 */
	public enum CallState{
		UA_STATE_UNDEF,
		UA_STATE_IDLE,
		UA_STATE_INCOMING_CALL,
		UA_STATE_OUTGOING_CALL,
		UA_STATE_INCALL,
		UA_STATE_HOLD,
		UA_STATE_TRANSFERING,
		UA_STATE_REDIRECTING};

	/**
	 * Which side holds a call: LOCAL after our hold re-INVITE is accepted, REMOTE after the peer's
	 * re-INVITE, BOTH when both apply, IDLE when neither.
	 */
	public enum HoldType {
		UA_UNDEF_HOLD,
		UA_IDLE_HOLD,
		UA_LOCAL_HOLD,
		UA_REMOTE_HOLD,
		UA_BOTH_HOLD };
		
	/** Tracked calls */
	Calls calls;
	
	/**
	 * Set by onCallRefused on a 403 for a provider profile and cleared by the next four-argument
	 * changeStatus.
	 */
	private boolean no_credit=false;
	
	void printLog(String str)
	{
		printLog(str,1);
	}
	/**
	 * Every message goes to the stack log at UA level plus the given level. It is also printed to
	 * standard output only when the level is 1 or lower and the profile does not set no_prompt.
	 */
	void printLog(String str,int level)
	{
		if (log!=null) log.println("SCA: "+str,SipStack.LOG_LEVEL_UA+level);
		if (user_profile!=null) if (user_profile.no_prompt) return;
		if (level<=1) System.out.println("SCA: "+str);
	}

	void printException(Exception e,int level)
	{
		if (log!=null) log.printException(e,SipStack.LOG_LEVEL_UA+level);
	}

}
