/*
 * Posts an encoded MMS PDU over HTTP to the URL set by setMMSUrl and reports whether the reply is
 * a send confirmation with status Ok. The URL and proxy are static, so values set through any
 * instance apply to every later sendMMS call. A proxy from the system property takes priority over
 * the one from setProxy, and with neither the connection goes direct. isSendConfOk walks the
 * reply's header fields until it reaches the response status.
 */
package com.landicorp.mms;

import com.landicorp.poslog.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 通过 WAP 代理把 M-Send.req 报文 POST 到彩信中心，并检查 M-Send.conf 的应答状态。
 * 代理地址可由系统属性 landicorp.mms.proxy（host[:port]）改指，例如指向本机的彩信中心。
 */
public class MMSSender {
	private static final String TAG = "landi_tag_andcomlib_MMSSender";
	private static final int PROXY_PORT = 80;
	private static final int TIMEOUT = 30 * 1000;

	private static String mmsUrl;
	private static String proxy;

	public MMSSender() {
	}

	public void setMMSUrl(String url) {
		mmsUrl = url;
	}

	public void setProxy(String host) {
		proxy = host;
	}

	/**
	 * @return 彩信中心应答 M-Send.conf 且状态为 Ok 时为 true
	 */
	public static boolean sendMMS(byte[] pdu) {
		if (pdu == null || mmsUrl == null) {
			return false;
		}
		String p = System.getProperty("landicorp.mms.proxy", proxy);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mmsUrl);
			// A URL with only a host gets "/" appended so the request has a path.
			if (url.getPath().isEmpty()) {
				url = new URL(mmsUrl + "/");
			}
			if (p != null) {
				// The last colon splits host from port, so "host:8080" gives port 8080; without a
				// colon, port 80 is used. A port that is not a number throws, and false is
				// returned.
				int colon = p.lastIndexOf(':');
				String host = colon > 0 ? p.substring(0, colon) : p;
				int port = colon > 0 ? Integer.parseInt(p.substring(colon + 1)) : PROXY_PORT;
				conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
			conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message");
			// Sends the PDU size as the content length and streams the body without buffering it.
			conn.setFixedLengthStreamingMode(pdu.length);
			OutputStream out = conn.getOutputStream();
			out.write(pdu);
			out.close();
			int code = conn.getResponseCode();
			Log.i(TAG, "http response:" + code);
			// Any status other than 200 counts as failure, and the body is not read.
			if (code != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
			}
			in.close();
			return isSendConfOk(b.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * M-Send.conf：0x8C 0x81 开头，逐个读头域，X-Mms-Response-Status(0x92) 为 Ok(0x80)
	 */
	private static boolean isSendConfOk(byte[] conf) {
		// The reply must start with the message-type field holding the send-conf value; anything
		// else is rejected.
		if (conf.length < 2 || (conf[0] & 0xFF) != 0x8C || (conf[1] & 0xFF) != 0x81) {
			return false;
		}
		int i = 2;
		// Each field code needs a following byte, so a field code in the last byte is not read.
		while (i + 1 < conf.length) {
			int field = conf[i++] & 0xFF;
			if (field == 0x92) { // X-Mms-Response-Status
				Log.i(TAG, "response status:" + (conf[i] & 0xFF));
				return (conf[i] & 0xFF) == 0x80;
			} else if (field == 0x8D) { // X-Mms-MMS-Version
				// The version value is one byte and is skipped.
				i++;
			} else if (field == 0x98 || field == 0x8B || field == 0x93) { // Transaction-Id, Message-ID, Response-Text
				// Text values end at a 0 byte, and i then moves past that byte.
				while (i < conf.length && conf[i] != 0) {
					i++;
				}
				i++;
			} else {
				// Any other field ends parsing with false, even if a status would follow.
				return false;
			}
		}
		return false;
	}
}
