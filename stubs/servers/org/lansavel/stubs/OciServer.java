/*
 * Stand-in for the BroadSoft OCI server (test scope; also runnable by itself:
 * OciServer [port] [users file]). It keeps each user's services and personal phone list in memory,
 * serves the group directory from stubs/data/oci_users.txt, pushes presence to registered
 * presence sessions and takes call control actions. Written for this project from the client's
 * code, not from any BroadSoft product.
 *
 * The wire format (one XML document a message, over TCP, UTF-8):
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <BroadsoftDocument protocol="OCI" version="17.0" xmlns:xsi="...">
 *   <sessionId>SESSION</sessionId>
 *   <command xsi:type="TYPE" echo="ECHO">...elements...</command>
 *   </BroadsoftDocument>
 *
 * Requests carry echo = their type; each reply repeats the echo. Server documents carry the
 * server's version on the root. Unsolicited events have no echo.
 *
 * Login (three rounds):
 *   RegisterAuthentication (userId, userType, empty signedPassword) -> responseAuthentication (nonce)
 *   AuthenticationRequest (userId)                                  -> AuthenticationResponse (nonce)
 *   LoginRequest14sp4 (from version 16 on), else LoginRequest (userId, signedPassword)
 *                                                                   -> LoginResponse14sp4 | LoginResponse
 * where signedPassword = md5hex(nonce + ":" + sha1hex(password)).
 * Registration of a presence (userType AttendantConsole) or call control (CallClient) session:
 *   RegisterAuthentication without, then with signedPassword -> responseAuthentication (nonce),
 *   then acknowledgement (userUid).
 * Errors: <command xsi:type="Error" echo="ECHO"><errorCode>4962</errorCode><summary>...</summary>;
 *   4962 wrong password or unknown user, 4003 not logged in, 4000 unknown request.
 * Gets (userId) and their reply elements:
 *   UserRemoteOfficeGetRequest: isActive, remoteOfficePhoneNumber
 *   UserDoNotDisturbGetRequest: isActive, ringSplash
 *   UserCallForwardingAlwaysGetRequest: isActive, forwardToPhoneNumber, isRingSplashActive
 *   UserCallForwardingBusyGetRequest, UserCallForwardingNoAnswerGetRequest13mp16: isActive, forwardToPhoneNumber
 *   UserSimultaneousRingPersonalGetRequest, UserCallingLineIDDeliveryBlockingGetRequest,
 *   UserThirdPartyVoiceMailSupportGetRequest13mp16: isActive
 *   UserPersonalPhoneListGetListRequest: entry (name, phoneNumber), repeated
 *   UserPhoneDirectoryGetListRequest: directoryTable with colHeading and row/col
 * Modifies (userId, then the same elements as the get) -> SuccessResponse:
 *   UserRemoteOfficeModifyRequest, UserDoNotDisturbModifyRequest, UserCallForwardingAlwaysModifyRequest,
 *   UserSimultaneousRingPersonalModifyRequest,
 *   UserPersonalPhoneListAddListRequest (entry: name, phoneNumber),
 *   UserPersonalPhoneListDeleteListRequest (entryName),
 *   UserPersonalPhoneListModifyRequest (entryName, newEntryName, phoneNumber)
 * Presence: MonitoringUsersRequest (monitoredUserId, repeated) -> SuccessResponse, then a
 *   presenceUpdate event (userId, hook OffHook|OnHook, dnd true|false) for each monitored user now
 *   and on each change.
 * Call control: CallAction (userId, action Dial + number) -> SuccessResponse, then callUpdate events
 *   (callId, remoteNumber, state Alerting, then Active unless told not to answer, setAnswerCalls);
 *   CallAction (Release + callId) -> callUpdate
 *   Released, then SuccessResponse. Closing the server releases the calls still up, as a PBX going
 *   down ends its calls.
 */
package org.lansavel.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OciServer {

	private volatile boolean mAnswerCalls = true;

	static final String[] HEADINGS = { "Name", "Number", "Extension", "Mobile", "Email Address", "Department",
			"First Name", "Last Name", "User Id", "Title" };

	/** A user: the account, its place in the directory, its services and its personal list. */
	static class User {
		final String userId, password;
		final String[] columns;
		boolean remoteOfficeActive, dndActive, dndRingSplash, cfaActive, cfaRingSplash, simRingActive, offHook;
		String remoteOfficeNumber = "", cfaNumber = "";
		final Map<String, String> personalList = new LinkedHashMap<String, String>();

		User(String[] f) {
			userId = f[0];
			password = f[1];
			// Name, Number, Extension, Mobile, Email Address, Department, First Name, Last Name, User Id, Title
			columns = new String[] { f[2] + " " + f[3], f[4], f[5], f[6], f[7], f[8], f[2], f[3], f[0], f[9] };
		}
	}

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final List<Connection> mConnections = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger mCallIds = new AtomicInteger();
	private final ServerSocket mServerSocket;
	private volatile String mVersion = "17.0";

	public OciServer(int port, String usersFile) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(usersFile));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					User user = new User(line.split("\\|", -1));
					mUsers.put(user.userId, user);
				}
			}
		} finally {
			in.close();
		}
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("OciServer") {
			@Override
			public void run() {
				try {
					while (true) {
						Connection connection = new Connection(mServerSocket.accept());
						mConnections.add(connection);
						connection.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Whether the far end of the calls that Dial places answers; by default it does. */
	public void setAnswerCalls(boolean answer) {
		mAnswerCalls = answer;
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	/** The version that the server announces; below 16 the client logs in with LoginRequest. */
	public void setVersion(String version) {
		mVersion = version;
	}

	public synchronized void close() throws IOException {
		mServerSocket.close();
		for (Connection connection : mConnections) {
			for (String callId : new ArrayList<String>(connection.mCalls)) {
				try {
					connection.release(callId);
				} catch (IOException e) {
					// the client has gone
				}
			}
			connection.close();
		}
	}

	/** Puts a user's phone off or on hook, as a call would, and tells who monitors it. */
	public synchronized void setHook(String userId, boolean offHook) {
		User user = mUsers.get(userId);
		user.offHook = offHook;
		pushPresence(user);
	}

	synchronized User user(String userId) {
		return mUsers.get(userId);
	}

	private void pushPresence(User user) {
		for (Connection connection : mConnections) {
			if (connection.mMonitored.contains(user.userId)) {
				connection.sendPresence(user);
			}
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	static String hex(String algorithm, String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** One client connection: reads its documents and answers them in order. */
	class Connection extends Thread {
		final Socket mSocket;
		final Writer mOut;
		final Set<String> mMonitored = new LinkedHashSet<String>();
		/** The ids of the calls placed here that are still up. */
		final Set<String> mCalls = new LinkedHashSet<String>();
		String mNonce, mLoggedIn, mSessionId = "";

		Connection(Socket socket) throws IOException {
			super("OciServer connection");
			setDaemon(true);
			mSocket = socket;
			mOut = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
				StringBuilder doc = new StringBuilder();
				int c;
				while ((c = in.read()) >= 0) {
					doc.append((char) c);
					if (doc.toString().endsWith("</BroadsoftDocument>")) {
						handle(doc.toString().trim());
						doc.setLength(0);
					}
				}
			} catch (Exception e) {
				// connection lost
			} finally {
				mConnections.remove(this);
				close();
			}
		}

		synchronized void send(String type, String echo, String body) throws IOException {
			mOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><BroadsoftDocument protocol=\"OCI\" version=\""
					+ mVersion + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ el("sessionId", mSessionId) + "<command xsi:type=\"" + type + "\""
					+ (echo != null ? " echo=\"" + echo + "\"" : "") + ">" + body + "</command></BroadsoftDocument>");
			mOut.flush();
		}

		void error(String echo, int code, String summary) throws IOException {
			send("Error", echo, el("errorCode", code) + el("summary", "[Error " + code + "] " + summary));
		}

		void sendPresence(User user) {
			try {
				send("presenceUpdate", null, el("userId", user.userId) + el("hook", user.offHook ? "OffHook" : "OnHook")
						+ el("dnd", user.dndActive));
			} catch (IOException e) {
				close();
			}
		}

		boolean signed(User user, String signedPassword) throws Exception {
			return user != null && mNonce != null && signedPassword.equals(hex("MD5", mNonce + ":" + hex("SHA-1", user.password)));
		}

		void handle(String text) throws Exception {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
			mSessionId = text(root, "sessionId");
			Element command = (Element) root.getElementsByTagName("command").item(0);
			String type = command.getAttribute("xsi:type");
			String echo = command.hasAttribute("echo") ? command.getAttribute("echo") : null;
			String userId = text(command, "userId");
			synchronized (OciServer.this) {
				if (type.equals("RegisterAuthentication")) {
					String signedPassword = text(command, "signedPassword");
					if (signedPassword.isEmpty()) {
						mNonce = UUID.randomUUID().toString().replace("-", "");
						send("responseAuthentication", null, el("nonce", mNonce));
					} else if (signed(mUsers.get(userId), signedPassword)) {
						mLoggedIn = userId;
						send("acknowledgement", null, el("userUid", "uid-" + userId));
					} else {
						error(echo, 4962, "Invalid password");
					}
				} else if (type.equals("AuthenticationRequest")) {
					mNonce = UUID.randomUUID().toString().replace("-", "");
					send("AuthenticationResponse", echo, el("userId", userId) + el("nonce", mNonce)
							+ el("passwordAlgorithm", "MD5"));
				} else if (type.equals(Float.parseFloat(mVersion) >= 16 ? "LoginRequest14sp4" : "LoginRequest")) {
					if (signed(mUsers.get(userId), text(command, "signedPassword"))) {
						mLoggedIn = userId;
						send(type.replace("Request", "Response"), echo, el("userId", userId));
					} else {
						error(echo, 4962, "Invalid password");
					}
				} else if (mLoggedIn == null || !mLoggedIn.equals(userId)) {
					error(echo, 4003, "User not logged in");
				} else {
					request(type, echo, command, mUsers.get(userId));
				}
			}
		}

		void request(String type, String echo, Element c, User u) throws IOException {
			String ok = "SuccessResponse";
			if (type.equals("UserRemoteOfficeGetRequest")) {
				send("UserRemoteOfficeGetResponse", echo, el("isActive", u.remoteOfficeActive)
						+ el("remoteOfficePhoneNumber", u.remoteOfficeNumber));
			} else if (type.equals("UserDoNotDisturbGetRequest")) {
				send("UserDoNotDisturbGetResponse", echo, el("isActive", u.dndActive) + el("ringSplash", u.dndRingSplash));
			} else if (type.equals("UserCallForwardingAlwaysGetRequest")) {
				send("UserCallForwardingAlwaysGetResponse", echo, el("isActive", u.cfaActive)
						+ el("forwardToPhoneNumber", u.cfaNumber) + el("isRingSplashActive", u.cfaRingSplash));
			} else if (type.equals("UserCallForwardingBusyGetRequest")
					|| type.equals("UserCallForwardingNoAnswerGetRequest13mp16")) {
				send(type.replace("Request", "Response"), echo, el("isActive", false) + el("forwardToPhoneNumber", ""));
			} else if (type.equals("UserSimultaneousRingPersonalGetRequest")) {
				send("UserSimultaneousRingPersonalGetResponse", echo, el("isActive", u.simRingActive));
			} else if (type.equals("UserCallingLineIDDeliveryBlockingGetRequest")
					|| type.equals("UserThirdPartyVoiceMailSupportGetRequest13mp16")) {
				send(type.replace("Request", "Response"), echo, el("isActive", false));
			} else if (type.equals("UserPersonalPhoneListGetListRequest")) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : u.personalList.entrySet()) {
					body.append("<entry>").append(el("name", e.getKey())).append(el("phoneNumber", e.getValue()))
							.append("</entry>");
				}
				send("UserPersonalPhoneListGetListResponse", echo, body.toString());
			} else if (type.equals("UserPhoneDirectoryGetListRequest")) {
				StringBuilder body = new StringBuilder("<directoryTable>");
				for (String heading : HEADINGS) {
					body.append(el("colHeading", heading));
				}
				for (User user : mUsers.values()) {
					body.append("<row>");
					for (String column : user.columns) {
						body.append(el("col", column));
					}
					body.append("</row>");
				}
				send("UserPhoneDirectoryGetListResponse", echo, body.append("</directoryTable>").toString());
			} else if (type.equals("UserRemoteOfficeModifyRequest")) {
				u.remoteOfficeActive = Boolean.parseBoolean(text(c, "isActive"));
				u.remoteOfficeNumber = text(c, "remoteOfficePhoneNumber");
				send(ok, echo, "");
			} else if (type.equals("UserDoNotDisturbModifyRequest")) {
				u.dndActive = Boolean.parseBoolean(text(c, "isActive"));
				u.dndRingSplash = Boolean.parseBoolean(text(c, "ringSplash"));
				send(ok, echo, "");
				pushPresence(u);
			} else if (type.equals("UserCallForwardingAlwaysModifyRequest")) {
				u.cfaActive = Boolean.parseBoolean(text(c, "isActive"));
				u.cfaNumber = text(c, "forwardToPhoneNumber");
				u.cfaRingSplash = Boolean.parseBoolean(text(c, "isRingSplashActive"));
				send(ok, echo, "");
			} else if (type.equals("UserSimultaneousRingPersonalModifyRequest")) {
				u.simRingActive = Boolean.parseBoolean(text(c, "isActive"));
				send(ok, echo, "");
			} else if (type.equals("UserPersonalPhoneListAddListRequest")) {
				u.personalList.put(text(c, "name"), text(c, "phoneNumber"));
				send(ok, echo, "");
			} else if (type.equals("UserPersonalPhoneListDeleteListRequest")) {
				u.personalList.remove(text(c, "entryName"));
				send(ok, echo, "");
			} else if (type.equals("UserPersonalPhoneListModifyRequest")) {
				u.personalList.remove(text(c, "entryName"));
				u.personalList.put(text(c, "newEntryName"), text(c, "phoneNumber"));
				send(ok, echo, "");
			} else if (type.equals("MonitoringUsersRequest")) {
				mMonitored.clear();
				NodeList ids = c.getElementsByTagName("monitoredUserId");
				for (int i = 0; i < ids.getLength(); i++) {
					mMonitored.add(ids.item(i).getTextContent());
				}
				send(ok, echo, "");
				for (String id : mMonitored) {
					if (mUsers.containsKey(id)) {
						sendPresence(mUsers.get(id));
					}
				}
			} else if (type.equals("CallAction")) {
				if (text(c, "action").equals("Dial")) {
					send(ok, echo, "");
					dial(u, text(c, "number"));
				} else {
					// The call ends before the release is confirmed.
					release(text(c, "callId"));
					setHook(u.userId, false);
					send(ok, echo, "");
				}
			} else {
				error(echo, 4000, "Unknown request " + type);
			}
		}

		/** The call ends: its update says Released. */
		void release(String callId) throws IOException {
			mCalls.remove(callId);
			callUpdate(callId, callId.substring(callId.indexOf(':') + 1), "Released");
		}

		/** The call alerts, then the far end answers; the call id carries the number. */
		void dial(final User user, final String number) throws IOException {
			final String callId = "call" + mCallIds.incrementAndGet() + ":" + number;
			mCalls.add(callId);
			setHook(user.userId, true);
			callUpdate(callId, number, "Alerting");
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
						if (mAnswerCalls) {
							callUpdate(callId, number, "Active");
						}
					} catch (Exception e) {
						// connection gone
					}
				}
			}.start();
		}

		void callUpdate(String callId, String number, String state) throws IOException {
			send("callUpdate", null, el("callId", callId) + el("remoteNumber", number) + el("state", state));
		}
	}

	static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		Node node = list.getLength() > 0 ? list.item(0) : null;
		return node != null ? node.getTextContent() : "";
	}

	public static void main(String[] args) throws Exception {
		OciServer server = new OciServer(args.length > 0 ? Integer.parseInt(args[0]) : 2208,
				args.length > 1 ? args[1] : "stubs/data/oci_users.txt");
		System.out.println("OCI stand-in on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
