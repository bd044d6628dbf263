/*
 * Each test registers user 1001 (password "secret1001") with a local SipPbx stub for the domain
 * "pbx.test". The SipProvider sends its requests through an outbound proxy at the stub's SIP port.
 * The listener writes each registration outcome as a line of text into a queue, and next() reads
 * those lines back, so a test asserts the outcomes in the order they arrive.
 */
package org.lansavel.voip.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.stubs.SipPbx;
import org.lansavel.voip.zoolu.net.SocketAddress;
import org.lansavel.voip.zoolu.sip.address.NameAddress;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipRegisterAgentTest {

	private SipPbx mPbx;
	private SipProvider mProvider;
	/**
	 * Callbacks come from the provider's threads while the test thread polls. LinkedBlockingQueue
	 * hands results safely across those threads.
	 */
	private final BlockingQueue<String> mResults = new LinkedBlockingQueue<String>();
	private final SipRegisterAgentListener mListener = new SipRegisterAgentListener() {
		public void onUaRegistrationSuccess(SipRegisterAgent ra, NameAddress target, NameAddress contact,
				String result, int errorCode) {
			mResults.add("success " + errorCode);
		}

		public void onUaRegistrationFailure(SipRegisterAgent ra, NameAddress target, NameAddress contact,
				String result, int errorCode) {
			// The code is written twice: once from errorCode, and once inside result, as in
			// "failure 403 403 Forbidden".
			mResults.add("failure " + errorCode + " " + result);
		}
	};

	@Before
	public void start() throws Exception {
		mPbx = new SipPbx("pbx.test", 0, 0);
		mPbx.addUser("1001", "secret1001");
		mProvider = new SipProvider("127.0.0.2", 0);
		// Every request goes to the stub's SIP port, whatever its target domain.
		mProvider.setOutboundProxy(new SocketAddress("127.0.0.1:" + mPbx.getSipPort()));
	}

	@After
	public void stop() {
		mProvider.halt();
		mPbx.close();
	}

	private SipRegisterAgent agent(String user, String password) {
		SipCallsAgentProfile profile = new SipCallsAgentProfile();
		profile.username = user;
		profile.auth_username = user;
		profile.passwd = password;
		profile.realm = "pbx.test";
		// This needs the provider, so it must run after the provider is built in start().
		profile.initContactAddress(mProvider);
		return new SipRegisterAgent(mProvider, mListener, profile);
	}

	private String next() throws InterruptedException {
		// Gives null after 10 seconds without a callback, which then fails the equality assertion.
		return mResults.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void registersWithDigestAndUnregisters() throws Exception {
		SipRegisterAgent agent = agent("1001", "secret1001");
		assertTrue(agent.register());
		assertEquals("success 200", next());
		assertTrue(agent.isRegisteredFinal());
		assertTrue(mPbx.isRegistered("1001"));

		assertTrue(agent.unregister());
		assertEquals("success 200", next());
		// After unregistering, both the agent's state and the stub's record must show the user
		// gone.
		assertFalse(agent.isRegistered());
		assertFalse(mPbx.isRegistered("1001"));
	}

	@Test
	public void refusedRegistrationIsReportedWithItsCode() throws Exception {
		SipRegisterAgent wrongPassword = agent("1001", "wrong");
		wrongPassword.register();
		assertEquals("failure 403 403 Forbidden", next());
		assertFalse(wrongPassword.isRegistered());

		// User 1999 was never added to the stub, so a 404 is expected instead of a 403.
		agent("1999", "x").register();
		assertEquals("failure 404 404 Not Found", next());
	}
}
