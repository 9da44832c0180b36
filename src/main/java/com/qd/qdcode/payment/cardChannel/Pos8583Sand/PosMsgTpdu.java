package com.qd.qdcode.payment.cardChannel.Pos8583Sand;

import com.qd.qdcode.utils.BcdUtils;

import java.io.IOException;

public class PosMsgTpdu {
	/**
	 * This stays null until setTpdu is called; when parsing, it is set from a 5-byte field.
	 */
	private byte[] tpdu;

	public void setTpdu(String tpduHex) throws Exception {
		this.tpdu = BcdUtils.encodeBcdCompress(tpduHex);
	}
	
	public byte[] getBytes() throws IOException {
		return tpdu;
	}
	
}
