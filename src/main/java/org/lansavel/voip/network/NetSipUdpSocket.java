package org.lansavel.voip.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.UnknownHostException;

import org.lansavel.voip.network.impl.AndroidNet;
import org.lansavel.voip.network.impl.SimpleDatagramSocketImp;

/**
 * When the native library loads, traffic uses SimpleDatagramSocketImp on the requested port.
 * Otherwise it falls back to the plain DatagramSocket.
 */
public class NetSipUdpSocket extends DatagramSocket {
	
	public static boolean loaded = false;
	SimpleDatagramSocketImp impl;
	
	static {
		// Make sure that the library is correctly loaded.
		// Don't assume that when there is an exception, that it was thrown from the
		// following calls. Insted use a flag (loaded) to determine if this code was initialized
		// correctly.
		try {
			System.loadLibrary("OSNetworkSystem");
			// loaded is set only after both steps succeed, so any failure keeps the plain socket
			// path.
			AndroidNet.getOSNetworkSystem().oneTimeInitialization(true);
			loaded = true;
		} catch (Throwable t) {
			// Ignored
		}
	}
	
	public NetSipUdpSocket(int port) throws SocketException, UnknownHostException {
		// With the native path, the superclass binds an ephemeral port, leaving the requested port
		// free for impl.
		super(loaded ? 0 : port);
		
		if (loaded) {
			impl = new SimpleDatagramSocketImp();
			impl.create();
			// "0" is the wildcard address, so impl listens on all interfaces.
			try {
				impl.bind(port, InetAddress.getByName("0"));
			} catch (SocketException e) {
				close();
				throw e;
			}
		}
	}

	@Override
	public void close() {
		// Both sockets are open when native, so both must be closed.
		super.close();
		
		if (loaded) {
			impl.close();
		}
	}

	@Override
	public void setSoTimeout(int val) throws SocketException {
		if (loaded) {
			impl.setOption(SocketOptions.SO_TIMEOUT, val);
		} else {
			super.setSoTimeout(val);
		}
	}

	@Override
	public void receive(DatagramPacket pack) throws IOException {
		if (loaded) {
			impl.receive(pack);
		} else {
			super.receive(pack);
		}
	}

	@Override
	public void send(DatagramPacket pack) throws IOException {
		if (loaded) {
			impl.send(pack);
		} else {
			super.send(pack);
		}
	}

	@Override
	public boolean isConnected() {
		if (loaded) {
			// The native socket is never connected. Reporting true keeps callers sending, with the
			// destination taken from each packet.
			return true;
		} else {
			return super.isConnected();
		}
	}
	
	@Override
	public void disconnect() {
		// Only a connected socket has anything to undo; on some VMs disconnecting one that is not
		// waits for a receive in progress, which may never end.
		if (!loaded && super.isConnected()) {
			super.disconnect();
		}
	}
	
	// Only connects when the native implementation is not loaded
	public void connect(InetAddress raddr, int rport) {
		if (!loaded) {
			super.connect(raddr, rport);
		}
	}
	
}
