// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): the reader's
// answer to a raw command, data followed by a 2-byte status (90 00 = done).
package com.landicorp.mpos.reader.model;

public class BasicResponsePacket {

	private final byte[] data;
	private final int status;

	public BasicResponsePacket(byte[] raw) {
		if (raw == null || raw.length < 2) {
			throw new IllegalArgumentException("short reader answer");
		}
		status = ((raw[raw.length - 2] & 0xFF) << 8) | (raw[raw.length - 1] & 0xFF);
		if (raw.length > 2) {
			data = new byte[raw.length - 2];
			System.arraycopy(raw, 0, data, 0, data.length);
		} else {
			data = null;
		}
	}

	/** The data before the status, or null when the reader sent none. */
	public byte[] getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}
}
