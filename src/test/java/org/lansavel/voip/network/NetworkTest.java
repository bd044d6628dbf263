/*
 * Each test starts a local SipPbx stub and points the dnsjava resolver at that stub's DNS port.
 * The first test checks that DNSResolver resolves "pbx.test" to the stub's address with its SIP
 * port, and "sip.pbx.test" to the address alone. The second test sends an RTP packet to the stub's
 * echo leg and checks that the header fields and the payload come back unchanged.
 */
package org.lansavel.voip.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.stubs.SipPbx;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Lookup;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private SipPbx mPbx;

	@Before
	public void startPbx() throws Exception {
		mPbx = new SipPbx("pbx.test", 0, 0);
		// dnsjava reads this property when its resolver configuration is refreshed, so the three
		// calls below must follow it.
		System.setProperty("dns.server", "127.0.0.1:" + mPbx.getDnsPort());
		org.xbill.DNS.ResolverConfig.refresh();
		Lookup.refreshDefault();
		// Clearing the cache keeps answers from an earlier test's stub from being reused.
		Lookup.getDefaultCache(org.xbill.DNS.DClass.IN).clearCache();
	}

	@After
	public void stopPbx() {
		mPbx.close();
	}

	/**
	 * DNSResolver reports through its listener, and the queue hands that single answer back to the
	 * test thread. If no callback arrives within 20 seconds, poll gives null and the assertion
	 * fails. An error arrives as "error: msg", so a failed assertion shows the message.
	 */
	private String resolve(String server) throws InterruptedException {
		final BlockingQueue<String> result = new LinkedBlockingQueue<String>();
		new DNSResolver(new DNSResolverListener() {
			public void onResolverError(String msg) {
				result.add("error: " + msg);
			}

			public void onResolverResult(DNSResolver.DNSContainer answers) {
				result.add(String.valueOf(answers.getNextHost()));
			}
		}, server, DNSResolver.ProtocolType.UDP);
		return result.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void proxyResolvesThroughSrvAndThroughAWithoutSrv() throws Exception {
		assertEquals("127.0.0.1:" + mPbx.getSipPort(), resolve("pbx.test"));
		assertEquals("127.0.0.1", resolve("sip.pbx.test"));
	}

	@Test
	public void rtpPacketComesBackFromTheEchoWithItsHeader() throws Exception {
		SipPbx.Leg echo = mPbx.openEcho();
		NetSipUdpSocket socket = new NetSipUdpSocket(0);
		try {
			byte[] payload = { 1, 2, 3, 4, 5, 6, 7, 8 };
			NetRtpPckt sent = new NetRtpPckt(new byte[12 + payload.length], 12 + payload.length);
			sent.setPayload(payload, payload.length);
			sent.setPayloadType(8);
			sent.setMarker(true);
			sent.setSequenceNumber(0xfffe);
			// 0x89abcdef has its top bit set: as an int it is -1985229329, and unsigned it is
			// 2309737967. The assertion below therefore needs getTimestamp to give the unsigned
			// value.
			sent.setTimestamp(0x89abcdef);
			new NetRtpSocket(socket, InetAddress.getByName("127.0.0.1"), echo.getRtpPort()).send(sent);

			// Length 0 here; receive is expected to fill in the packet's real length.
			NetRtpPckt received = new NetRtpPckt(new byte[1024], 0);
			// Without this timeout, a missing echo would hang the test.
			socket.setSoTimeout(5000);
			new NetRtpSocket(socket).receive(received);
			assertEquals(12, received.getHeaderLength());
			assertEquals(8, received.getPayloadType());
			assertTrue(received.hasMarker());
			assertEquals(0xfffe, received.getSequenceNumber());
			assertEquals(0x89abcdefL, received.getTimestamp());
			// The test never sets the SSRC, so this only checks that whatever the sender wrote
			// comes back as it was.
			assertEquals(sent.getSscr(), received.getSscr());
			assertEquals(payload.length, received.getPayloadLength());
			byte[] back = new byte[payload.length];
			// The payload starts right after the 12-byte header.
			System.arraycopy(received.getPacket(), received.getHeaderLength(), back, 0, back.length);
			assertArrayEquals(payload, back);
		} finally {
			socket.close();
		}
	}
}
