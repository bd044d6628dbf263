/*
 * Stand-in for the SIP PBX (test scope; also runnable by itself: SipPbx [sip port] [dns port]).
 * Written for this project from the client's code. On loopback UDP it is:
 * - a registrar with digest authentication (MD5, qop=auth; 404 for an unknown user, 403 for a
 *   wrong password); CRLF keep-alives are counted and otherwise ignored;
 * - the far end of the calls the app places: 100, 180, then (unless told to be busy or not to
 *   answer) 200 with SDP (session-level c=IN IP4 127.0.0.1, PCMU or PCMA), echoing the RTP it
 *   gets; it takes BYE, CANCEL (487), re-INVITE (a=inactive holds, anything else resumes), INFO,
 *   and REFER (202, then NOTIFY with a sipfrag 200);
 * - a caller of the registered app: INVITE with SDP, then BYE or CANCEL;
 * - a DNS server for its domain: SRV _sip._udp.DOMAIN -> sip.DOMAIN at the SIP port, and A for
 *   DOMAIN and sip.DOMAIN -> 127.0.0.1 (dnsjava: -Ddns.server=127.0.0.1:PORT).
 * Answers go to the source address of each request.
 */
package org.lansavel.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class SipPbx {

	/** What the PBX does with the calls it gets. */
	public enum Answer {
		ANSWER, BUSY, NO_ANSWER
	}

	/** One call leg between the PBX and the app. */
	public class Leg {
		public final String callId;
		final String localTag;
		String remoteTag;
		InetSocketAddress app;
		String appUri;
		final DatagramSocket rtp;
		InetSocketAddress rtpPeer;
		final AtomicInteger echoed = new AtomicInteger();
		final List<Integer> events = new CopyOnWriteArrayList<Integer>();
		volatile String state = "new";
		volatile boolean held;
		volatile String referTo;
		Message invite;
		String caller = "pbx";
		int cseq = 1;
		String offer;

		Leg(String callId, String localTag) throws IOException {
			this.callId = callId;
			this.localTag = localTag;
			rtp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
			Thread echo = new Thread("SipPbx RTP " + rtp.getLocalPort()) {
				@Override
				public void run() {
					byte[] buffer = new byte[2048];
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							rtp.receive(packet);
							rtpPeer = (InetSocketAddress) packet.getSocketAddress();
							if ((buffer[1] & 0x7f) == 101 && packet.getLength() >= 16) {
								events.add(buffer[12] & 0xff);
							}
							if (!held) {
								rtp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
								echoed.incrementAndGet();
							}
						} catch (IOException e) {
							return;
						}
					}
				}
			};
			echo.setDaemon(true);
			echo.start();
		}

		public String getState() {
			return state;
		}

		/** The loopback port where this leg echoes RTP. */
		public int getRtpPort() {
			return rtp.getLocalPort();
		}

		public int getEchoedPackets() {
			return echoed.get();
		}

		/** The DTMF events (RFC 4733 event codes) received. */
		public List<Integer> getDtmfEvents() {
			return events;
		}

		public boolean isHeld() {
			return held;
		}

		public String getReferTo() {
			return referTo;
		}

		/** The user the app called, on a leg that the app placed. */
		public String getCallee() {
			return invite != null ? userOf(invite.startLine) : null;
		}

		String from() {
			return "<sip:" + caller + "@" + domain + ">;tag=" + localTag;
		}
	}

	/** A parsed SIP message. */
	static class Message {
		String startLine;
		final List<String[]> headers = new ArrayList<String[]>();
		String body = "";

		static Message parse(String text) {
			Message m = new Message();
			int end = text.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
			m.startLine = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					m.headers.add(new String[] { full(lines[i].substring(0, colon).trim()), lines[i].substring(colon + 1).trim() });
				}
			}
			m.body = end < 0 ? "" : text.substring(end + 4);
			return m;
		}

		static String full(String name) {
			String[][] compact = { { "i", "Call-ID" }, { "f", "From" }, { "t", "To" }, { "v", "Via" }, { "m", "Contact" },
					{ "l", "Content-Length" }, { "c", "Content-Type" } };
			for (String[] pair : compact) {
				if (pair[0].equalsIgnoreCase(name)) {
					return pair[1];
				}
			}
			return name;
		}

		String get(String name) {
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					return h[1];
				}
			}
			return null;
		}

		List<String> all(String name) {
			List<String> list = new ArrayList<String>();
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					list.add(h[1]);
				}
			}
			return list;
		}

		boolean isRequest() {
			return !startLine.startsWith("SIP/");
		}

		String method() {
			return startLine.substring(0, startLine.indexOf(' '));
		}

		int code() {
			return Integer.parseInt(startLine.split(" ")[1]);
		}

		String cseqMethod() {
			return get("CSeq").trim().split("\\s+")[1];
		}
	}

	static final InetAddress LOOPBACK;
	static {
		try {
			LOOPBACK = InetAddress.getByName("127.0.0.1");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private final String domain;
	private final DatagramSocket sip;
	private final DatagramSocket dns;
	private final Random random = new Random();
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final Map<String, InetSocketAddress> bindings = new LinkedHashMap<String, InetSocketAddress>();
	private final Map<String, Leg> legs = new LinkedHashMap<String, Leg>();
	private final AtomicInteger keepAlives = new AtomicInteger();
	private final AtomicInteger registrations = new AtomicInteger();
	private volatile Answer answer = Answer.ANSWER;
	private volatile int expires = 3600;

	public SipPbx(String domain, int sipPort, int dnsPort) throws IOException {
		this.domain = domain;
		sip = new DatagramSocket(new InetSocketAddress(LOOPBACK, sipPort));
		dns = new DatagramSocket(new InetSocketAddress(LOOPBACK, dnsPort));
		start("SipPbx SIP", new Runnable() {
			public void run() {
				receiveSip();
			}
		});
		start("SipPbx DNS", new Runnable() {
			public void run() {
				receiveDns();
			}
		});
	}

	private static void start(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	public int getSipPort() {
		return sip.getLocalPort();
	}

	public int getDnsPort() {
		return dns.getLocalPort();
	}

	public synchronized void addUser(String user, String password) {
		passwords.put(user, password);
	}

	public void setAnswer(Answer answer) {
		this.answer = answer;
	}

	/** The seconds granted to a registration. */
	public void setExpires(int seconds) {
		expires = seconds;
	}

	public synchronized boolean isRegistered(String user) {
		return bindings.containsKey(user);
	}

	/** Successful REGISTERs so far, refreshes included. */
	public int getRegistrations() {
		return registrations.get();
	}

	public int getKeepAlives() {
		return keepAlives.get();
	}

	/** The last call leg, or null. */
	public synchronized Leg lastLeg() {
		Leg last = null;
		for (Leg leg : legs.values()) {
			last = leg;
		}
		return last;
	}

	public void close() {
		sip.close();
		dns.close();
		for (Leg leg : legs.values()) {
			leg.rtp.close();
		}
	}

	// SIP

	private void receiveSip() {
		byte[] buffer = new byte[65535];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				sip.receive(packet);
			} catch (IOException e) {
				return;
			}
			try {
				String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				if (text.trim().isEmpty()) {
					keepAlives.incrementAndGet();
					continue;
				}
				Message m = Message.parse(text);
				InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
				synchronized (this) {
					if (m.isRequest()) {
						onRequest(m, from);
					} else {
						onResponse(m, from);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void send(String text, InetSocketAddress to) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		sip.send(new DatagramPacket(data, data.length, to));
	}

	private void respond(Message request, InetSocketAddress to, int code, String reason, String toTag, String extra,
			String sdp) throws IOException {
		StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String via : request.all("Via")) {
			sb.append("Via: ").append(via).append("\r\n");
		}
		String toHeader = request.get("To");
		if (toTag != null && !toHeader.contains(";tag=")) {
			toHeader += ";tag=" + toTag;
		}
		sb.append("From: ").append(request.get("From")).append("\r\n");
		sb.append("To: ").append(toHeader).append("\r\n");
		sb.append("Call-ID: ").append(request.get("Call-ID")).append("\r\n");
		sb.append("CSeq: ").append(request.get("CSeq")).append("\r\n");
		if (extra != null) {
			sb.append(extra);
		}
		finish(sb, sdp);
		send(sb.toString(), to);
	}

	private static void finish(StringBuilder sb, String sdp) {
		if (sdp != null) {
			sb.append("Content-Type: application/sdp\r\n");
		} else {
			sdp = "";
		}
		sb.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
	}

	static String userOf(String header) {
		Matcher m = Pattern.compile("sips?:([^@;>]+)@").matcher(header);
		return m.find() ? m.group(1) : "";
	}

	static String tagOf(String header) {
		Matcher m = Pattern.compile(";tag=([^;>\\s]+)").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String param(String header, String name) {
		Matcher m = Pattern.compile("(?i)[\\s,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + header);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	private void onRequest(Message m, InetSocketAddress from) throws Exception {
		String method = m.method();
		if (method.equals("REGISTER")) {
			register(m, from);
			return;
		}
		Leg leg = legs.get(m.get("Call-ID"));
		if (method.equals("INVITE") && leg == null) {
			invite(m, from);
		} else if (leg == null) {
			if (!method.equals("ACK")) {
				respond(m, from, 481, "Call/Transaction Does Not Exist", null, null, null);
			}
		} else if (method.equals("ACK")) {
			if (leg.state.equals("answered")) {
				leg.state = "confirmed";
			}
		} else if (method.equals("CANCEL")) {
			respond(m, from, 200, "OK", leg.localTag, null, null);
			if (leg.state.equals("ringing")) {
				respond(leg.invite, from, 487, "Request Terminated", leg.localTag, null, null);
				leg.state = "cancelled";
			}
		} else if (method.equals("BYE")) {
			respond(m, from, 200, "OK", leg.localTag, null, null);
			leg.state = "ended";
		} else if (method.equals("INVITE")) {
			leg.held = m.body.contains("a=inactive") || m.body.contains("c=IN IP4 0.0.0.0");
			String sdp = answerSdp(m.body, leg);
			respond(m, from, sdp != null ? 200 : 488, sdp != null ? "OK" : "Not Acceptable Here", leg.localTag,
					"Contact: <sip:pbx@127.0.0.1:" + getSipPort() + ">\r\n", sdp);
			leg.state = "answered";
		} else if (method.equals("INFO")) {
			respond(m, from, 200, "OK", leg.localTag, null, null);
		} else if (method.equals("REFER")) {
			leg.referTo = m.get("Refer-To");
			respond(m, from, 202, "Accepted", leg.localTag, null, null);
			sendRequest(leg, "NOTIFY", "Event: refer\r\nSubscription-State: terminated;reason=noresource\r\n"
					+ "Content-Type: message/sipfrag;version=2.0\r\n", "SIP/2.0 200 OK\r\n");
		} else {
			respond(m, from, 200, "OK", leg.localTag, null, null);
		}
	}

	private void register(Message m, InetSocketAddress from) throws Exception {
		String user = userOf(m.get("To"));
		String password = passwords.get(user);
		String authorization = m.get("Authorization");
		// Any user with a stored password is challenged here, but when the Authorization header
		// comes back, its nonce, realm and nc are only fed into the hash and never compared with
		// the challenge that was sent. A digest registrar normally accepts only nonces it issued
		// itself.
		if (password == null) {
			respond(m, from, 404, "Not Found", newTag(), null, null);
			return;
		}
		if (authorization == null) {
			respond(m, from, 401, "Unauthorized", newTag(), "WWW-Authenticate: Digest realm=\"" + domain
					+ "\", nonce=\"" + Long.toHexString(random.nextLong()) + "\", algorithm=MD5, qop=\"auth\"\r\n", null);
			return;
		}
		String ha1 = md5(param(authorization, "username") + ":" + domain + ":" + password);
		String ha2 = md5("REGISTER:" + param(authorization, "uri"));
		String qop = param(authorization, "qop");
		String expected = md5(ha1 + ":" + param(authorization, "nonce") + ":"
				+ (qop != null ? param(authorization, "nc") + ":" + param(authorization, "cnonce") + ":" + qop + ":" : "") + ha2);
		if (!expected.equals(param(authorization, "response"))) {
			respond(m, from, 403, "Forbidden", newTag(), null, null);
			return;
		}
		// The granted time comes only from the Expires header, or 3600 when there is none. An
		// expires parameter on the Contact is ignored, although a SIP registrar lets that
		// parameter take precedence for its contact.
		int asked = Integer.parseInt(m.get("Expires") != null ? m.get("Expires").trim() : "3600");
		int granted = Math.min(asked, expires);
		if (granted == 0) {
			bindings.remove(user);
		} else {
			bindings.put(user, contactOf(m.get("Contact"), from));
			registrations.incrementAndGet();
		}
		respond(m, from, 200, "OK", newTag(), "Expires: " + granted + "\r\nContact: " + m.get("Contact") + ";expires="
				+ granted + "\r\n", null);
	}

	private static InetSocketAddress contactOf(String contact, InetSocketAddress fallback) {
		Matcher m = Pattern.compile("@([0-9.]+)(?::(\\d+))?").matcher(contact);
		return m.find() ? new InetSocketAddress(m.group(1), m.group(2) != null ? Integer.parseInt(m.group(2)) : 5060) : fallback;
	}

	private String newTag() {
		return Long.toHexString(random.nextLong() & 0xffffffffL);
	}

	/** The answer to an offer: PCMU or PCMA (and telephone-event when offered), or null. */
	private String answerSdp(String offer, Leg leg) {
		Matcher m = Pattern.compile("m=audio \\d+ RTP/AVP ([0-9 ]+)").matcher(offer);
		if (!m.find()) {
			return null;
		}
		List<String> formats = java.util.Arrays.asList(m.group(1).trim().split(" "));
		String codec = formats.contains("0") ? "0" : formats.contains("8") ? "8" : null;
		if (codec == null) {
			return null;
		}
		boolean events = formats.contains("101");
		return "v=0\r\no=pbx 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ (leg.held ? "a=inactive\r\n" : "") + "m=audio "
				+ leg.rtp.getLocalPort() + " RTP/AVP " + codec + (events ? " 101" : "") + "\r\n" + "a=rtpmap:" + codec
				+ (codec.equals("0") ? " PCMU/8000" : " PCMA/8000") + "\r\n"
				+ (events ? "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n" : "");
	}

	private void invite(final Message m, final InetSocketAddress from) throws Exception {
		final Leg leg = new Leg(m.get("Call-ID"), newTag());
		leg.remoteTag = tagOf(m.get("From"));
		leg.app = from;
		leg.appUri = "sip:" + userOf(m.get("Contact")) + "@" + from.getHostString() + ":" + from.getPort();
		leg.invite = m;
		leg.state = "ringing";
		legs.put(leg.callId, leg);
		respond(m, from, 100, "Trying", null, null, null);
		if (answer == Answer.BUSY) {
			respond(m, from, 486, "Busy Here", leg.localTag, null, null);
			leg.state = "busy";
			return;
		}
		respond(m, from, 180, "Ringing", leg.localTag, null, null);
		if (answer == Answer.NO_ANSWER) {
			return;
		}
		final String sdp = answerSdp(m.body, leg);
		start("SipPbx answer", new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
					synchronized (SipPbx.this) {
						if (leg.state.equals("ringing")) {
							// The 200 is sent once and never repeated. Under SIP over UDP, the
							// side that answers keeps retransmitting its 2xx until the ACK
							// arrives, so a lost packet here leaves the leg answered with no
							// retry.
							respond(m, from, sdp != null ? 200 : 488, sdp != null ? "OK" : "Not Acceptable Here",
									leg.localTag, "Contact: <sip:pbx@127.0.0.1:" + getSipPort() + ">\r\n", sdp);
							leg.state = sdp != null ? "answered" : "refused";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** A request of the PBX in the leg's dialog. */
	private void sendRequest(Leg leg, String method, String extra, String body) throws IOException {
		boolean outgoing = leg.invite == null;
		String target = leg.appUri;
		StringBuilder sb = new StringBuilder(method + " " + target + " SIP/2.0\r\n");
		// Every request gets a fresh branch, including the CANCEL from hangup and the ACK sent for
		// a 3xx-6xx answer. In SIP both of these must reuse the branch of the INVITE they belong
		// to, so a strict peer may fail to match them to that INVITE.
		sb.append("Via: SIP/2.0/UDP 127.0.0.1:" + getSipPort() + ";branch=z9hG4bK" + newTag() + "\r\n");
		String appParty = outgoing ? "<" + target + ">" : leg.invite.get("From").replaceAll(";tag=.*", "");
		sb.append("From: " + leg.from() + "\r\n");
		sb.append("To: " + appParty + (leg.remoteTag != null ? ";tag=" + leg.remoteTag : "") + "\r\n");
		sb.append("Call-ID: " + leg.callId + "\r\n");
		sb.append("CSeq: " + (method.equals("ACK") || method.equals("CANCEL") ? leg.cseq : ++leg.cseq) + " " + method + "\r\n");
		sb.append("Contact: <sip:pbx@127.0.0.1:" + getSipPort() + ">\r\nMax-Forwards: 70\r\n");
		if (extra != null) {
			sb.append(extra);
		}
		if (body != null && !body.startsWith("v=")) {
			sb.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
		} else {
			finish(sb, body);
		}
		send(sb.toString(), leg.app);
	}

	/**
	 * An RTP echo outside any call, to check a media path.
	 */
	public synchronized Leg openEcho() throws IOException {
		Leg leg = new Leg(Long.toHexString(random.nextLong()) + "@echo", newTag());
		legs.put(leg.callId, leg);
		return leg;
	}

	/**
	 * Calls the registered user: INVITE with an offer of PCMU, PCMA and telephone-event.
	 */
	public synchronized Leg callUser(String user) throws IOException {
		return callUser(user, "pbx");
	}

	/** Calls the registered user as caller (the user part of the From address). */
	public synchronized Leg callUser(String user, String caller) throws IOException {
		Leg leg = new Leg(Long.toHexString(random.nextLong()) + "@pbx", newTag());
		leg.caller = caller;
		leg.app = bindings.get(user);
		leg.appUri = "sip:" + user + "@" + leg.app.getHostString() + ":" + leg.app.getPort();
		leg.state = "calling";
		leg.offer = "v=0\r\no=pbx 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
				+ leg.rtp.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n";
		legs.put(leg.callId, leg);
		sendRequest(leg, "INVITE", null, leg.offer);
		return leg;
	}

	/** Ends a call that the PBX placed: CANCEL while it rings, BYE once answered. */
	public synchronized void hangup(Leg leg) throws IOException {
		if (leg.state.equals("confirmed") || leg.state.equals("answered")) {
			sendRequest(leg, "BYE", null, null);
			leg.state = "ended";
		} else if (leg.invite == null) {
			sendRequest(leg, "CANCEL", null, null);
			leg.state = "cancelled";
		}
	}

	private void onResponse(Message m, InetSocketAddress from) throws IOException {
		Leg leg = legs.get(m.get("Call-ID"));
		if (leg == null || !m.cseqMethod().equals("INVITE") || leg.invite != null) {
			return;
		}
		int code = m.code();
		if (code >= 200 && leg.remoteTag == null) {
			leg.remoteTag = tagOf(m.get("To"));
		}
		if (code == 180 || code == 183) {
			if (leg.state.equals("calling")) {
				leg.state = "ringing";
			}
		} else if (code >= 200 && code < 300) {
			// The ACK is sent once for each 2xx that arrives, with no timer of its own. A repeated
			// 200 therefore simply produces another ACK, as in SIP, but nothing here ever
			// retransmits the INVITE itself.
			sendRequest(leg, "ACK", null, null);
			if (!leg.state.equals("cancelled") && !leg.state.equals("ended")) {
				leg.state = "confirmed";
			}
		} else if (code >= 300) {
			sendRequest(leg, "ACK", null, null);
			if (!leg.state.equals("cancelled")) {
				leg.state = "refused " + code;
			}
		}
	}

	// DNS

	private void receiveDns() {
		byte[] buffer = new byte[512];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				dns.receive(packet);
				byte[] query = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
				byte[] answer = answerDns(new org.xbill.DNS.Message(query)).toWire(512);
				dns.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (dns.isClosed()) {
					return;
				}
			}
		}
	}

	private org.xbill.DNS.Message answerDns(org.xbill.DNS.Message query) throws IOException {
		org.xbill.DNS.Message response = new org.xbill.DNS.Message(query.getHeader().getID());
		response.getHeader().setFlag(Flags.QR);
		response.getHeader().setFlag(Flags.AA);
		response.getHeader().setFlag(Flags.RA);
		Record question = query.getQuestion();
		response.addRecord(question, Section.QUESTION);
		Name name = question.getName();
		Name zone = Name.fromString(domain + ".");
		Name host = Name.fromString("sip." + domain + ".");
		if (question.getType() == Type.SRV && name.equals(Name.fromString("_sip._udp." + domain + "."))) {
			response.addRecord(new SRVRecord(name, DClass.IN, 60, 10, 10, getSipPort(), host), Section.ANSWER);
		} else if (question.getType() == Type.A && (name.equals(zone) || name.equals(host))) {
			response.addRecord(new ARecord(name, DClass.IN, 60, LOOPBACK), Section.ANSWER);
		} else if (!name.equals(zone) && !name.equals(host)) {
			response.getHeader().setRcode(Rcode.NXDOMAIN);
		}
		return response;
	}

	public static void main(String[] args) throws Exception {
		SipPbx pbx = new SipPbx("pbx.test", args.length > 0 ? Integer.parseInt(args[0]) : 5060,
				args.length > 1 ? Integer.parseInt(args[1]) : 5353);
		pbx.addUser("1001", "secret1001");
		pbx.addUser("1002", "secret1002");
		System.out.println("SIP PBX stand-in for pbx.test on 127.0.0.1:" + pbx.getSipPort() + ", DNS on 127.0.0.1:"
				+ pbx.getDnsPort() + "; users 1001/secret1001, 1002/secret1002");
		Thread.currentThread().join();
	}
}
