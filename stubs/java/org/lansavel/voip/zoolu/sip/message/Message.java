/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.message;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.voip.zoolu.sip.header.CallIdHeader;
import org.lansavel.voip.zoolu.sip.header.StatusLine;

/**
 * A SIP message (RFC 3261): a request or response line, headers and a body. A text with no
 * start line, such as the CRLF keep-alive, is sent as it is.
 */
public class Message {

	private static final String[][] COMPACT = { { "i", "Call-ID" }, { "f", "From" }, { "t", "To" }, { "v", "Via" },
			{ "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" }, { "r", "Refer-To" },
			{ "b", "Referred-By" }, { "o", "Event" }, { "k", "Supported" } };

	private String mStartLine;
	private final List<String[]> mHeaders = new ArrayList<String[]>();
	private String mBody;
	private String mRaw;
	private String mRemoteAddress;
	private int mRemotePort;

	public Message(String text) {
		if (text.trim().length() == 0) {
			mRaw = text;
			return;
		}
		int end = text.indexOf("\r\n\r\n");
		int bodyStart = end + 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			bodyStart = end + 2;
		}
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r?\n");
		mStartLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if ((line.startsWith(" ") || line.startsWith("\t")) && !mHeaders.isEmpty()) {
				String[] last = mHeaders.get(mHeaders.size() - 1);
				last[1] = last[1] + " " + line.trim();
				continue;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				addHeader(canonical(line.substring(0, colon).trim()), line.substring(colon + 1).trim());
			}
		}
		mBody = end < 0 || bodyStart >= text.length() ? null : text.substring(bodyStart);
	}

	private Message(String startLine, boolean unused) {
		mStartLine = startLine;
	}

	public static Message newRequest(String method, String requestUri) {
		return new Message(method + " " + requestUri + " SIP/2.0", true);
	}

	/**
	 * A response to request: its Via, From, To (with toTag added when it has none), Call-ID and
	 * CSeq, sent back to where the request came from.
	 */
	public static Message newResponse(Message request, int code, String reason, String toTag) {
		Message response = new Message("SIP/2.0 " + code + " " + (reason != null ? reason : BaseSipResponses.reasonOf(code)), true);
		for (String via : request.getHeaders("Via")) {
			response.addHeader("Via", via);
		}
		response.addHeader("From", request.getHeader("From"));
		String to = request.getHeader("To");
		if (toTag != null && tagOf(to) == null) {
			to = to + ";tag=" + toTag;
		}
		response.addHeader("To", to);
		response.addHeader("Call-ID", request.getHeader("Call-ID"));
		response.addHeader("CSeq", request.getHeader("CSeq"));
		response.setRemote(request.mRemoteAddress, request.mRemotePort);
		return response;
	}

	private static String canonical(String name) {
		for (String[] pair : COMPACT) {
			if (pair[0].equalsIgnoreCase(name) || pair[1].equalsIgnoreCase(name)) {
				return pair[1];
			}
		}
		return name;
	}

	/** The tag parameter of a From or To value, or null. */
	public static String tagOf(String value) {
		if (value == null) {
			return null;
		}
		int gt = value.lastIndexOf('>');
		String params = gt >= 0 ? value.substring(gt + 1) : value;
		for (String param : params.split(";")) {
			param = param.trim();
			if (param.toLowerCase().startsWith("tag=")) {
				return param.substring(4);
			}
		}
		return null;
	}

	public boolean isRequest() {
		return mStartLine != null && !mStartLine.startsWith("SIP/");
	}

	public boolean isResponse() {
		return mStartLine != null && mStartLine.startsWith("SIP/");
	}

	public String getMethod() {
		return isRequest() ? mStartLine.substring(0, mStartLine.indexOf(' ')) : null;
	}

	public String getRequestUri() {
		String[] parts = mStartLine.split(" ");
		return parts.length > 1 ? parts[1] : "";
	}

	public StatusLine getStatusLine() {
		if (!isResponse()) {
			return null;
		}
		String[] parts = mStartLine.split(" ", 3);
		return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
	}

	public CallIdHeader getCallIdHeader() {
		String callId = getHeader("Call-ID");
		return callId != null ? new CallIdHeader(callId) : null;
	}

	/**
	 * In this stub getHeader and getHeaders return header values as strings, with compact names
	 * expanded first; the library's Message returns Header objects instead.
	 */
	public String getHeader(String name) {
		name = canonical(name);
		for (String[] header : mHeaders) {
			if (header[0].equalsIgnoreCase(name)) {
				return header[1];
			}
		}
		return null;
	}

	public List<String> getHeaders(String name) {
		name = canonical(name);
		List<String> values = new ArrayList<String>();
		for (String[] header : mHeaders) {
			if (header[0].equalsIgnoreCase(name)) {
				values.add(header[1]);
			}
		}
		return values;
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new String[] { name, value });
	}

	public void removeHeader(String name) {
		name = canonical(name);
		for (int i = mHeaders.size() - 1; i >= 0; i--) {
			if (mHeaders.get(i)[0].equalsIgnoreCase(name)) {
				mHeaders.remove(i);
			}
		}
	}

	public String getBody() {
		return mBody != null && mBody.length() > 0 ? mBody : null;
	}

	public void setBody(String contentType, String body) {
		mBody = body;
		removeHeader("Content-Type");
		if (body != null) {
			addHeader("Content-Type", contentType);
		}
	}

	public String getFromTag() {
		return tagOf(getHeader("From"));
	}

	public String getToTag() {
		return tagOf(getHeader("To"));
	}

	public int getCSeqNumber() {
		return Integer.parseInt(getHeader("CSeq").trim().split("\\s+")[0]);
	}

	public String getCSeqMethod() {
		return getHeader("CSeq").trim().split("\\s+")[1];
	}

	/** The branch of the top Via. */
	public String getViaBranch() {
		String via = getHeader("Via");
		if (via == null) {
			return null;
		}
		for (String param : via.split(";")) {
			param = param.trim();
			if (param.startsWith("branch=")) {
				return param.substring(7);
			}
		}
		return null;
	}

	/** Where the message came from, or where a response goes. */
	public void setRemote(String address, int port) {
		mRemoteAddress = address;
		mRemotePort = port;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public int getRemotePort() {
		return mRemotePort;
	}

	@Override
	public String toString() {
		if (mRaw != null) {
			return mRaw;
		}
		StringBuilder sb = new StringBuilder(mStartLine).append("\r\n");
		for (String[] header : mHeaders) {
			if (!header[0].equalsIgnoreCase("Content-Length")) {
				sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
			}
		}
		String body = mBody != null ? mBody : "";
		int length;
		try {
			length = body.getBytes("UTF-8").length;
		} catch (java.io.UnsupportedEncodingException e) {
			length = body.length();
		}
		sb.append("Content-Length: ").append(length).append("\r\n\r\n").append(body);
		return sb.toString();
	}
}
