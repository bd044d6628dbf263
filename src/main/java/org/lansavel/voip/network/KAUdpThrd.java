package org.lansavel.voip.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.lansavel.util.MmxLog;

/**
 * Keeps a UDP path open (NAT bindings) by sending a token every delta_time ms until halted.
 */
public class KAUdpThrd extends Thread {

	private static final byte[] TOKEN = { '\r', '\n' };

	/** The socket that the token goes out on, to its connected peer; null for subclasses. */
	DatagramSocket socket;
	/** Set by halt(): no more tokens. */
	protected volatile boolean stop = false;
	/** The time between tokens, in ms. */
	protected long delta_time;

	public KAUdpThrd(DatagramSocket socket, long delta_time) {
		super("KeepAlive");
		this.socket = socket;
		this.delta_time = delta_time;
		setDaemon(true);
	}

	/**
	 * Sends one token.
	 */
	public void sendToken() throws IOException {
		if (!stop && socket != null && socket.isConnected()) {
			socket.send(new DatagramPacket(TOKEN, TOKEN.length));
		}
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				sendToken();
				Thread.sleep(delta_time);
			} catch (InterruptedException e) {
				break;
			} catch (IOException e) {
				MmxLog.w("KAUdpThrd: run: " + e);
			}
		}
	}

	/**
	 * Stops sending.
	 */
	public void halt() {
		stop = true;
		interrupt();
	}
}
