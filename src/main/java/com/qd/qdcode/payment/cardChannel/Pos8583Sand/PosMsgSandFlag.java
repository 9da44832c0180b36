package com.qd.qdcode.payment.cardChannel.Pos8583Sand;

import com.qd.qdcode.utils.BcdUtils;

import java.io.IOException;

public class PosMsgSandFlag {
	/**
	 * This stays null until setSandFlag is called; when parsing, it is set from a 2-byte field.
	 */
	private byte[] sandFlag;

	public void setSandFlag(String sandFlag) throws Exception {
		this.sandFlag = BcdUtils.encodeBcdCompress(sandFlag);
	}
	
	public byte[] getBytes() throws IOException {
		return sandFlag;
	}
	
}
