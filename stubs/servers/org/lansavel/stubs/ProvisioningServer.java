/*
 * Stand-in for the provisioning servers that the app's code names (test scope; also runnable by
 * itself: ProvisioningServer [port] [sip port] [oci port]). Written for this project from the
 * client's code. It is an HTTP proxy on loopback that answers, for the hosts the app reaches
 * through http.proxyHost and https.proxyHost:
 * - the sign-in (POST to https://activation.provider.example or testing.activation.provider.example,
 *   over CONNECT and TLS only, form fields customer, osVersion, swVersion, broadsoftUserName,
 *   broadsoftPassword): the configuration XML of a known account, "INVALID" for a wrong password,
 *   "2034" (unknown user) otherwise;
 * - the activation code (GET https://.../MobilePages/extrainit.aspx?id=CODE on productionserver,
 *   mirror1.production or testingserver .voip-provider.example, over CONNECT and TLS only): the
 *   configuration of the code's account, else "102";
 * - the install notification (POST /MobilePages/notification.aspx on any host): "0";
 * - the issue report (POST to https://reports.example, over CONNECT and TLS): 200.
 * Its TLS uses the key of the PKCS12 key store it is given, for CN reports.example and the SANs of
 * the report, sign-in and activation-code hosts.
 * The configurations it hands out point SIP, OCI and XMPP at the loopback stand-ins: the SIP PBX
 * stand-in (domain pbx.test), the OCI stand-in on 127.0.0.1, and prosody as localhost:5222.
 */
package org.lansavel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ProvisioningServer {

	/** An account the sign-in knows: its OCI, SIP and XMPP credentials. */
	public static class Account {
		final String ociUser, ociPassword, sipUser, sipPassword, xmppUser, xmppPassword, mobile;

		public Account(String ociUser, String ociPassword, String sipUser, String sipPassword, String xmppUser,
				String xmppPassword, String mobile) {
			this.ociUser = ociUser;
			this.ociPassword = ociPassword;
			this.sipUser = sipUser;
			this.sipPassword = sipPassword;
			this.xmppUser = xmppUser;
			this.xmppPassword = xmppPassword;
			this.mobile = mobile;
		}
	}

	private final ServerSocket mServer;
	private final SSLContext mTls;
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
	private final List<String> mNotifications = new CopyOnWriteArrayList<String>();
	private final List<String> mReports = new CopyOnWriteArrayList<String>();
	private final int mSipPort;
	private final int mOciPort;

	/**
	 * A proxy on 127.0.0.1:port (0 for any) whose configurations name the SIP PBX on sipPort and
	 * the OCI server on ociPort; keyStore is the PKCS12 file of the report host's key.
	 */
	public ProvisioningServer(int port, int sipPort, int ociPort, String keyStore, String password) throws Exception {
		mSipPort = sipPort;
		mOciPort = ociPort;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			keys.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		mTls = SSLContext.getInstance("TLS");
		mTls.init(kmf.getKeyManagers(), null, null);
		mServer = new ServerSocket();
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread accept = new Thread("ProvisioningServer") {
			@Override
			public void run() {
				while (true) {
					final Socket socket;
					try {
						socket = mServer.accept();
					} catch (IOException e) {
						return;
					}
					Thread t = new Thread("ProvisioningServer connection") {
						@Override
						public void run() {
							serve(socket);
						}
					};
					t.setDaemon(true);
					t.start();
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void addAccount(Account account) {
		mAccounts.put(account.ociUser, account);
	}

	/** An activation code for the account of ociUser. */
	public void addCode(String code, String ociUser) {
		mCodes.put(code, ociUser);
	}

	/** The install notifications received, each as its form body. */
	public List<String> getNotifications() {
		return mNotifications;
	}

	/** The issue reports received, each as its form body. */
	public List<String> getReports() {
		return mReports;
	}

	public void close() throws IOException {
		mServer.close();
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] request = readHead(in);
			if (request == null) {
				return;
			}
			if (request[0].equals("CONNECT")) {
				String host = request[1].split(":")[0];
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(socket, host, 443, true);
				tls.setUseClientMode(false);
				in = tls.getInputStream();
				out = tls.getOutputStream();
				request = readHead(in);
				if (request == null) {
					return;
				}
				request[1] = "https://" + host + request[1];
			}
			String body = readBody(in, request);
			URI uri = URI.create(request[1]);
			String[] answer = answer(request[0], uri.getScheme(), uri.getHost(), uri.getRawPath(), uri.getRawQuery(), body);
			byte[] data = answer[1].getBytes("UTF-8");
			out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
					+ data.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(data);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads the request line and headers: { method, target, content length }. */
	private static String[] readHead(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		String length = "0";
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = line.substring(15).trim();
			}
		}
		return new String[] { parts[0], parts[1], length };
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	private static String readBody(InputStream in, String[] request) throws IOException {
		int length = Integer.parseInt(request[2]);
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		return new String(body, 0, read, "UTF-8");
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded == null) {
			return fields;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1),
						"UTF-8"));
			}
		}
		return fields;
	}

	/** { status line, body } for a request. */
	private String[] answer(String method, String scheme, String host, String path, String query, String body) throws IOException {
		if (method.equals("POST") && scheme.equals("https") && host.endsWith("activation.provider.example")) {
			Map<String, String> fields = form(body);
			Account account = mAccounts.get(String.valueOf(fields.get("broadsoftUserName")));
			if (account == null) {
				return new String[] { "200 OK", "2034" };
			}
			if (!account.ociPassword.equals(fields.get("broadsoftPassword"))) {
				return new String[] { "200 OK", "INVALID" };
			}
			return new String[] { "200 OK", configuration(account) };
		}
		if (method.equals("GET") && scheme.equals("https") && host.endsWith(".voip-provider.example")
				&& path.equals("/MobilePages/extrainit.aspx")) {
			String user = mCodes.get(String.valueOf(form(query).get("id")));
			return new String[] { "200 OK", user != null ? configuration(mAccounts.get(user)) : "102" };
		}
		if (method.equals("POST") && path.equals("/MobilePages/notification.aspx")) {
			mNotifications.add(body);
			return new String[] { "200 OK", "0" };
		}
		if (method.equals("POST") && host.equals("reports.example")) {
			mReports.add(body);
			return new String[] { "200 OK", "OK" };
		}
		return new String[] { "404 Not Found", "" };
	}

	/** The configuration document of account, as README.md describes it. */
	public String configuration(Account account) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration version=\"7\" customerNumber=\"42\">\n"
				+ "<licensedTo>" + account.mobile + "</licensedTo>\n<serial>0001</serial>\n"
				+ "<serverDomain>provisioning.provider.example</serverDomain>\n<mainMode>1</mainMode>\n"
				+ "<RuleSetOption>991</RuleSetOption>\n<PromptMode>0</PromptMode>\n<autoPopUp>0</autoPopUp>\n<enbl>0</enbl>\n"
				+ "<callControlUser>" + account.ociUser + "</callControlUser>\n<password>" + account.ociPassword
				+ "</password>\n<callControlServer>127.0.0.1</callControlServer>\n<callControlPort>" + mOciPort
				+ "</callControlPort>\n<proxy>pbx.test</proxy>\n<register>pbx.test</register>\n<registerPort>" + mSipPort
				+ "</registerPort>\n<registerUser>" + account.sipUser + "</registerUser>\n<registerPassword>"
				+ account.sipPassword + "</registerPassword>\n<puid>" + account.sipUser + "</puid>\n"
				+ "<testingServerDomain>0</testingServerDomain>\n<VOIPAutoConnectEn>1</VOIPAutoConnectEn>\n"
				+ "<VOIPAutoConnectVal>20</VOIPAutoConnectVal>\n<VOIPAnyType>0</VOIPAnyType>\n"
				+ "<presence username=\"" + account.xmppUser + "@localhost\" password=\"" + account.xmppPassword
				+ "\" server=\"localhost\" port=\"5222\"/>\n<support name=\"Voicemail\" number=\"8000\"/>\n"
				+ "</configuration>\n";
	}

	public static void main(String[] args) throws Exception {
		ProvisioningServer server = new ProvisioningServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 5060, args.length > 2 ? Integer.parseInt(args[2]) : 2208,
				System.getProperty("provisioning.keystore", "target/provisioning.p12"), "changeit");
		server.addAccount(new Account("alice@pbx.test", "alicepw", "1001", "secret1001", "alice", "alice1", "+15559100"));
		server.addCode("1234567890", "alice@pbx.test");
		System.out.println("Provisioning stand-in (HTTP proxy) on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
