// Stand-in for the MPOS reader vendor's SDK utilities (com.landicorp.mpos.util): one BER-TLV item.
package com.landicorp.mpos.util;

public class BERTLV {

	private final String tag;
	private final byte[] value;

	/** tag as upper-case hex, e.g. "9F26" or "FF0E". */
	public BERTLV(String tag, byte[] value) {
		this.tag = tag.toUpperCase();
		this.value = value == null ? new byte[0] : value;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getValueBytes() {
		return value;
	}
}
