/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.sip.provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lansavel.voip.zoolu.net.SocketAddress;
import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.tools.Log;

/**
 * SIP over UDP on one socket. Requests go to the outbound proxy, or else to the host of their
 * request URI; responses go back where their request came from. Requests sent through
 * sendRequest are retransmitted (from SipStack.retransmission_timeout, doubling up to
 * SipStack.max_retransmission_timeout; an INVITE until its first response) until their final
 * response or SipStack.transaction_timeout. A retransmitted request is answered again with the
 * response it got. Received requests go to the listeners, in the order they were added, until
 * one takes them.
 */
public class SipProvider {

	/** Takes the requests that belong to it. */
	public interface Listener {
		boolean onReceivedMessage(SipProvider provider, Message message);
	}

	/** Hears the responses to one request. */
	public interface TransactionListener {
		void onResponse(Message response);

		void onTimeout();
	}

	private static final Random RANDOM = new Random();

	private final String mViaAddress;
	private final DatagramSocket mSocket;
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	private final Map<String, Transaction> mTransactions = new ConcurrentHashMap<String, Transaction>();
	/** The last responses sent, by request branch and method. */
	private final Map<String, Message> mResponses = java.util.Collections.synchronizedMap(
			new java.util.LinkedHashMap<String, Message>() {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Message> eldest) {
					return size() > 256;
				}
			});
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();
	private final Timer mTimer = new Timer("SipProvider timer", true);
	private final Log mLog = new Log(SipStack.debug_level);
	private volatile SocketAddress mOutboundProxy;
	private volatile boolean mHalted;

	/** A request waiting for its final response. */
	private class Transaction extends TimerTask {
		final Message request;
		final TransactionListener listener;
		final long start = System.currentTimeMillis();
		long interval = SipStack.retransmission_timeout;
		long next = start + interval;
		volatile boolean provisional;

		Transaction(Message request, TransactionListener listener) {
			this.request = request;
			this.listener = listener;
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			if (now - start > SipStack.transaction_timeout) {
				cancel();
				mTransactions.remove(key(request));
				if (listener != null) {
					listener.onTimeout();
				}
			} else if (now >= next && !(provisional && request.getMethod().equals("INVITE"))) {
				interval = Math.min(interval * 2, SipStack.max_retransmission_timeout);
				next = now + interval;
				sendMessage(request);
			}
		}
	}

	public SipProvider(String viaAddress, int port) {
		mViaAddress = viaAddress;
		try {
			mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(viaAddress), port));
		} catch (IOException e) {
			throw new IllegalStateException("SipProvider: cannot bind " + viaAddress + ":" + port, e);
		}
		Thread receiver = new Thread("SipProvider " + viaAddress + ":" + getPort()) {
			@Override
			public void run() {
				receive();
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public String getViaAddress() {
		return mViaAddress;
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public Log getLog() {
		return mLog;
	}

	public void setOutboundProxy(SocketAddress proxy) {
		mOutboundProxy = proxy;
	}

	public boolean hasOutboundProxy() {
		return mOutboundProxy != null;
	}

	/**
	 * The name address of url, with "sip:" added when missing.
	 */
	public NameAddress completeNameAddress(String url) {
		return NameAddress.parse(url);
	}

	public void addListener(Listener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	public String newTag() {
		return Long.toHexString(RANDOM.nextLong() & 0xffffffffffL);
	}

	public String newCallId() {
		return Long.toHexString(RANDOM.nextLong()) + "@" + mViaAddress;
	}

	private String newBranch() {
		return "z9hG4bK" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
	}

	private static String key(Message message) {
		return message.getViaBranch() + " " + message.getCSeqMethod();
	}

	/**
	 * Sends a request and hears its responses; the request gets a Via with a new branch unless it
	 * has one.
	 */
	public void sendRequest(Message request, TransactionListener listener) {
		complete(request);
		Transaction transaction = new Transaction(request, listener);
		mTransactions.put(key(request), transaction);
		if (!mHalted) {
			mTimer.schedule(transaction, 100, 100);
		}
		sendMessage(request);
	}

	/**
	 * Sends a response, and keeps it to answer a retransmission of its request.
	 */
	public void sendResponse(Message response) {
		mResponses.put(key(response), response);
		sendMessage(response);
	}

	private void complete(Message request) {
		if (request.getHeader("Via") == null) {
			request.addHeader("Via", "SIP/2.0/UDP " + mViaAddress + ":" + getPort() + ";branch=" + newBranch() + ";rport");
		}
		if (request.getHeader("Max-Forwards") == null) {
			request.addHeader("Max-Forwards", "70");
		}
		if (request.getHeader("User-Agent") == null) {
			request.addHeader("User-Agent", SipStack.ua_info);
		}
	}

	/**
	 * Sends a message without waiting: a response back to its request's source, a request (or a
	 * bare keep-alive) to the outbound proxy or its request URI's host.
	 */
	public void sendMessage(final Message message) {
		if (mHalted) {
			return;
		}
		if (message.isRequest()) {
			complete(message);
		}
		mSender.execute(new Runnable() {
			public void run() {
				try {
					String host;
					int port;
					if (message.isResponse()) {
						host = message.getRemoteAddress();
						port = message.getRemotePort();
					} else if (mOutboundProxy != null) {
						host = mOutboundProxy.getHost();
						port = mOutboundProxy.getPort();
					} else if (message.isRequest()) {
						SocketAddress target = new SocketAddress(hostPort(message.getRequestUri()));
						host = target.getHost();
						port = target.getPort();
					} else {
						return;
					}
					byte[] data = message.toString().getBytes("UTF-8");
					mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
				} catch (IOException e) {
					mLog.printException(e, 1);
				}
			}
		});
	}

	/** The host[:port] of a SIP URI. */
	private static String hostPort(String uri) {
		String rest = uri.substring(uri.indexOf(':') + 1);
		rest = rest.substring(rest.indexOf('@') + 1);
		int end = rest.length();
		for (char c : new char[] { ';', '?', '>' }) {
			if (rest.indexOf(c) >= 0) {
				end = Math.min(end, rest.indexOf(c));
			}
		}
		return rest.substring(0, end);
	}

	private void receive() {
		byte[] buffer = new byte[65535];
		while (!mHalted) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				mSocket.receive(packet);
			} catch (IOException e) {
				break;
			}
			try {
				String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				if (text.trim().length() == 0) {
					continue;
				}
				Message message = new Message(text);
				message.setRemote(packet.getAddress().getHostAddress(), packet.getPort());
				onReceived(message);
			} catch (Exception e) {
				mLog.printException(e, 1);
			}
		}
	}

	private void onReceived(Message message) {
		if (message.isResponse()) {
			Transaction transaction = mTransactions.get(key(message));
			if (transaction != null) {
				if (message.getStatusLine().getCode() < 200) {
					transaction.provisional = true;
				} else {
					transaction.cancel();
					mTransactions.remove(key(message));
				}
				if (transaction.listener != null) {
					transaction.listener.onResponse(message);
				}
			}
			return;
		}
		Message answered = mResponses.get(key(message));
		if (answered != null) {
			sendMessage(answered);
			return;
		}
		for (Listener listener : mListeners) {
			if (listener.onReceivedMessage(this, message)) {
				return;
			}
		}
		if (!message.getMethod().equals("ACK")) {
			boolean newCall = message.getMethod().equals("INVITE") && message.getToTag() == null;
			sendResponse(Message.newResponse(message, newCall ? 486 : 481, null, newTag()));
		}
	}

	/** Drops the connections of connection-oriented transports; UDP has none. */
	public void haltConnections() {
	}

	/**
	 * Stops, after sending what is queued (at most for a second).
	 */
	public void halt() {
		mHalted = true;
		mTimer.cancel();
		mSender.shutdown();
		try {
			mSender.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mSocket.close();
		mListeners.clear();
	}
}
