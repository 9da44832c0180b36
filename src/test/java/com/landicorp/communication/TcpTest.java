/*
 * Tests Tcp's client calls against a loopback echo server started inside the test, and Tcp's own
 * server socket calls with a plain Socket as the client. Both tests bind port 0 and read the
 * chosen port back through getLocalPort. receiveMsg takes a buffer, an expected length and a
 * timeout, and each test checks that it returns the full count.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tcp client against a loopback echo server, and Tcp's own server side. */
@RunWith(RobolectricTestRunner.class)
public class TcpTest {

	/** echoes every byte of one connection */
	static ServerSocket echoServer() throws Exception {
		// Port 0 lets the system pick any free port, which the caller reads back from
		// getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			@Override
			public void run() {
				// Only one connection is accepted, and try-with-resources closes it once the
				// client closes and read returns -1.
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[1024];
					int n;
					// read returns -1 at end of stream and never 0 for a non-empty buffer, so the
					// loop ends exactly when the client closes.
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} catch (Exception e) {
					// peer closed
				}
			}
		}.start();
		return server;
	}

	@Test
	public void clientSendsAndReadsTheEcho() throws Exception {
		ServerSocket server = echoServer();
		Tcp tcp = new Tcp();
		Socket socket = tcp.connectSocket("127.0.0.1", server.getLocalPort(), 3000);
		assertNotNull(socket);
		byte[] data = "0123456789".getBytes();
		assertTrue(tcp.sendMsg(socket, data));
		byte[] back = new byte[10];
		assertEquals(10, tcp.receiveMsg(socket, back, 10, 3000));
		assertArrayEquals(data, back);
		assertTrue(tcp.closeSocket(socket));
		server.close();
	}

	@Test
	public void serverAcceptsAClientAndTimesOutWithoutOne() throws Exception {
		Tcp tcp = new Tcp();
		ServerSocket server = tcp.createServerSocket(0);
		// With no client waiting, accept gives up after 200 ms and serverSocketAccept returns
		// null.
		assertNull(tcp.serverSocketAccept(server, 200));
		// Connecting before the second accept is fine, because the connection waits in the backlog
		// until it is accepted.
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket accepted = tcp.serverSocketAccept(server, 3000);
		assertNotNull(accepted);
		// write(int) sends only the low byte, here 7.
		client.getOutputStream().write(7);
		byte[] one = new byte[1];
		assertEquals(1, tcp.receiveMsg(accepted, one, 1, 3000));
		assertEquals(7, one[0]);
		client.close();
		assertTrue(tcp.serverSocketClose(server));
	}
}
