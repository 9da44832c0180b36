// Stand-in for the operator's MMS centre behind its WAP proxy (MMS.mmscUrl_* through
// MMS.mmsProxy_*): an HTTP server on this machine that takes the M-Send.req PDUs MMSSender posts
// (directly or as a proxy, with the absolute MMSC URL in the request line), checks them, keeps
// what was sent, and answers with an M-Send.conf: Ok (0x80), message-format-corrupt (0x83) for a
// PDU that isn't an M-Send.req, sending-address-unresolved (0x84) without a PLMN recipient.
// Point MMSSender at it with the system property landicorp.mms.proxy=127.0.0.1:<port>.
// Run alone: java -cp target/classes com.landicorp.mms.MmscServer (prints the port, runs until killed).
package com.landicorp.mms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MmscServer {

	/** One accepted message. */
	public static class Message {
		public final String to, transactionId, url;
		public final int parts;

		Message(String to, String transactionId, String url, int parts) {
			this.to = to;
			this.transactionId = transactionId;
			this.url = url;
			this.parts = parts;
		}
	}

	private HttpServer server;
	private final List<Message> messages = new ArrayList<Message>();

	/** Starts on a free loopback port and returns it. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		MmscServer mmsc = new MmscServer();
		System.out.println("MMSC stand-in on 127.0.0.1:" + mmsc.start() + " (set landicorp.mms.proxy to it)");
		Thread.currentThread().join();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public synchronized List<Message> getMessages() {
		return new ArrayList<Message>(messages);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())
				|| !"application/vnd.wap.mms-message".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		byte[] pdu = readAll(ex.getRequestBody());
		String transactionId = "";
		int status = 0x80;
		String to = null;
		int parts = -1;
		int i = 0;
		if (pdu.length < 2 || (pdu[0] & 0xFF) != 0x8C || (pdu[1] & 0xFF) != 0x80) {
			status = 0x83;
		} else {
			i = 2;
			try {
				while (i < pdu.length) {
					int field = pdu[i++] & 0xFF;
					if (field == 0x98) { // X-Mms-Transaction-Id
						int end = zero(pdu, i);
						transactionId = new String(pdu, i, end - i, StandardCharsets.US_ASCII);
						i = end + 1;
					} else if (field == 0x97) { // To
						int end = zero(pdu, i);
						to = new String(pdu, i, end - i, StandardCharsets.UTF_8);
						i = end + 1;
					} else if (field == 0x84) { // Content-Type, last header: the body follows
						i++;
						int[] n = uintvar(pdu, i);
						parts = n[0];
						break;
					} else if (field == 0x8D || field == 0x8C) { // short values
						i++;
					} else if (field == 0x89 || field == 0x96) { // value-length prefixed
						int len = pdu[i++] & 0xFF;
						if (len == 31) {
							int[] n = uintvar(pdu, i);
							len = n[0];
							i = n[1];
						}
						i += len;
					} else {
						status = 0x83;
						break;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				status = 0x83;
			}
			if (status == 0x80 && (to == null || !to.endsWith("/TYPE=PLMN"))) {
				status = 0x84;
			}
			if (status == 0x80 && parts < 0) {
				status = 0x83;
			}
		}
		if (status == 0x80) {
			synchronized (this) {
				messages.add(new Message(to.substring(0, to.length() - "/TYPE=PLMN".length()), transactionId,
						ex.getRequestURI().toString(), parts));
			}
		}
		ByteArrayOutputStream conf = new ByteArrayOutputStream();
		conf.write(0x8C);
		conf.write(0x81); // m-send-conf
		conf.write(0x98);
		conf.write(transactionId.getBytes(StandardCharsets.US_ASCII));
		conf.write(0);
		conf.write(0x8D);
		conf.write(0x92);
		conf.write(0x92); // X-Mms-Response-Status
		conf.write(status);
		byte[] body = conf.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static int zero(byte[] b, int from) {
		int i = from;
		while (b[i] != 0) {
			i++;
		}
		return i;
	}

	/** value and the index after it */
	private static int[] uintvar(byte[] b, int i) {
		int v = 0;
		int c;
		do {
			c = b[i++] & 0xFF;
			v = (v << 7) | (c & 0x7F);
		} while ((c & 0x80) != 0);
		return new int[] {v, i};
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
