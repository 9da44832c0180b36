/*
 * Builds an MMS send-request PDU in the binary WAP encoding from a recipient, an optional subject
 * and any number of attached files. getMMSBytes writes the header fields, then a multipart body.
 * Each body entry holds a header length, a data length, then content-type and location headers,
 * and finally the file bytes; text, valueLength and uintvar produce the encoded pieces. Files are
 * read only when getMMSBytes runs, so a file that cannot be read at that moment makes the result
 * null.
 */
package com.landicorp.mms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 彩信内容：收件人、主题与附件，编码为 WAP 二进制的 M-Send.req 报文（OMA MMS 封装）
 */
public class MMSInfo {
	private Context context;
	private String destination;
	private String subject;
	private List<File> parts = new ArrayList<File>();

	public MMSInfo(Context context, String destination, String subject) {
		this.context = context;
		this.destination = destination;
		this.subject = subject;
	}

	/**
	 * 添加一个附件文件
	 */
	public void addPart(String path) {
		parts.add(new File(path));
	}

	/**
	 * @return M-Send.req 报文；附件读取失败时为 null
	 */
	public byte[] getMMSBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(0x8C); // X-Mms-Message-Type
			out.write(0x80); // m-send-req
			out.write(0x98); // X-Mms-Transaction-Id
			// The transaction id is the current time in hex, so two PDUs built in the same
			// millisecond get the same id.
			text(out, Long.toHexString(System.currentTimeMillis()));
			out.write(0x8D); // X-Mms-MMS-Version
			out.write(0x92); // 1.2
			out.write(0x89); // From: insert-address-token
			// Length 1 covers only the token byte that follows.
			out.write(1);
			out.write(0x81);
			out.write(0x97); // To
			text(out, destination + "/TYPE=PLMN");
			if (subject != null) {
				out.write(0x96); // Subject: UTF-8 encoded-string-value
				byte[] s = subject.getBytes(StandardCharsets.UTF_8);
				// The length counts the charset byte and the trailing 0 as well as the text; for
				// example, a 10-byte subject gives 12.
				valueLength(out, s.length + 2);
				out.write(0xEA); // charset utf-8 (106)
				out.write(s);
				out.write(0);
			}
			out.write(0x84); // Content-Type
			out.write(0xA3); // application/vnd.wap.multipart.mixed
			// An empty parts list still writes a count of 0.
			uintvar(out, parts.size());
			for (File f : parts) {
				byte[] data = read(f);
				// Each part's headers are built in head first, so their size can be written before
				// them.
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				text(head, contentType(f.getName()));
				head.write(0x8E); // Content-Location
				text(head, f.getName());
				uintvar(out, head.size());
				uintvar(out, data.length);
				head.writeTo(out);
				out.write(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}

	private static byte[] read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
			}
			return b.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Chooses the type from the file extension without regard to case; unknown extensions become
	 * application/octet-stream.
	 */
	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".txt")) return "text/plain";
		if (n.endsWith(".amr")) return "audio/amr";
		return "application/octet-stream";
	}

	private static void text(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
		out.write(0);
	}

	private static void valueLength(ByteArrayOutputStream out, int len) throws IOException {
		// Lengths 0 to 30 fit in one byte. Otherwise 31 marks that a uintvar length follows; for
		// example, 40 is written as 31 and then 40.
		if (len < 31) {
			out.write(len);
		} else {
			out.write(31);
			uintvar(out, len);
		}
	}

	/**
	 * Writes v in 7-bit groups, most significant first, with the high bit set on every byte but
	 * the last. For example, for 300 the shift stops at 7, giving 0x82 and then 0x2C.
	 */
	static void uintvar(ByteArrayOutputStream out, int v) {
		int shift = 28;
		// Skips leading all-zero groups; values below 128 leave shift at 0 and produce one byte,
		// so 0 is written as a single 0.
		while (shift > 0 && (v >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(((v >>> shift) & 0x7F) | 0x80);
		}
		out.write(v & 0x7F);
	}
}
