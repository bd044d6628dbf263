package org.lansavel.voip.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Sends RTP packets to one peer and receives them, over a UDP socket. Closing the socket ends a
 * receive that waits.
 */
public class NetRtpSocket {

	private final NetSipUdpSocket mSocket;
	private final InetAddress mRemoteAddress;
	private final int mRemotePort;

	/** A socket that only receives. */
	public NetRtpSocket(NetSipUdpSocket socket) {
		this(socket, null, 0);
	}

	public NetRtpSocket(NetSipUdpSocket socket, InetAddress remoteAddress, int remotePort) {
		mSocket = socket;
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
	}

	public void send(NetRtpPckt packet) throws IOException {
		mSocket.send(new DatagramPacket(packet.getPacket(), packet.getLength(), mRemoteAddress, mRemotePort));
	}

	/**
	 * Waits for the next packet and lays it into packet's buffer.
	 */
	public void receive(NetRtpPckt packet) throws IOException {
		DatagramPacket datagram = new DatagramPacket(packet.getPacket(), packet.getPacket().length);
		mSocket.receive(datagram);
		packet.setLength(datagram.getLength());
	}
}
