/*
 * Holds the message header as the byte array that BcdUtils.encodeBcdCompress makes from a string;
 * getBytes returns that stored array itself, null before setHeader.
 */
package com.qd.qdcode.payment.cardChannel.Pos8583Sand;

import com.qd.qdcode.utils.BcdUtils;

import java.io.IOException;

public class PosMsgHeader {
	private byte[] header;

	public void setHeader(String header) throws Exception {
		this.header = BcdUtils.encodeBcdCompress(header);
	}
	
	public byte[] getBytes() throws IOException {
		return header;
	}
	
}
