/*
 * Wraps one DatagramSocket that is created unbound with address reuse on, then bound to an exact
 * address and port. create() must come first, before bind, send or receive; close() is harmless
 * before create().
 */
package org.lansavel.voip.network.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;

/**
 * A UDP socket bound to an exact port, for NetSipUdpSocket on platforms with the native network
 * system.
 */
public class SimpleDatagramSocketImp {

	private DatagramSocket mSocket;

	public void create() throws SocketException {
		// Created unbound so that address reuse can be set before the bind, which is when it takes
		// effect.
		mSocket = new DatagramSocket(null);
		mSocket.setReuseAddress(true);
	}

	public void bind(int port, InetAddress address) throws SocketException {
		mSocket.bind(new InetSocketAddress(address, port));
	}

	public void setOption(int option, Object value) throws SocketException {
		// Only the receive timeout is passed on; every other option is ignored.
		if (option == SocketOptions.SO_TIMEOUT) {
			mSocket.setSoTimeout((Integer) value);
		}
	}

	public void send(DatagramPacket packet) throws IOException {
		mSocket.send(packet);
	}

	public void receive(DatagramPacket packet) throws IOException {
		mSocket.receive(packet);
	}

	public void close() {
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
