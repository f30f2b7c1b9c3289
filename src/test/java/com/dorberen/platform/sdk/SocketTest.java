/*
 * Checks that a socket message reaches only the other clients that joined with the same class
 * code. A socket server starts on its fixed port, and three clients join, two with AB1 and one
 * with AC2. After one AB1 client sends, only the other AB1 client gets an answer.
 */
package com.dorberen.platform.sdk;

import static org.junit.Assert.assertEquals;

import com.dorberen.platform.sdk.util.ZZSocket;
import com.dorberen.platform.stubs.SocketStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

	@Test
	public void messageReachesTheOtherClientsWithTheSameCodeOnly() throws Exception {
		SocketStub server = new SocketStub(SocketStub.PORT);
		server.start();
		try {
			Answers sender = new Answers(), sameCode = new Answers(), otherCode = new Answers();
			ZZSocket socket = new ZZSocket("AB1");
			socket.init(sender);
			new ZZSocket("AB1").init(sameCode);
			new ZZSocket("AC2").init(otherCode);
			// Waits until the server has counted all three joins, so the message is sent only
			// after every receiver is registered.
			Answers.waitUntil(() -> server.joined("AB1") == 2 && server.joined("AC2") == 1);

			socket.sendMessage("hi");
			assertEquals(Dorberen.STATUS_OK, sameCode.await(1)[0]);
			assertEquals("hi", sameCode.got.get(0)[1]);
			// The pause gives a stray message time to arrive before the test asserts that the
			// sender and the AC2 client got nothing.
			Thread.sleep(200);
			assertEquals(0, sender.got.size() + otherCode.got.size());
		} finally {
			// Stopped in finally so the fixed port is freed even when an assertion fails.
			server.stop(1000);
		}
	}
}
