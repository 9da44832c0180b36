// Stand-in for the MPOS reader vendor's SDK utilities (com.landicorp.mpos.util): BER-TLV
// parsing and building (multi-byte tags, short and 81/82 long-form lengths).
package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TlvUtils {

	/**
	 * Parses one level of TLV items, keyed by upper-case hex tag in the order met. Data that runs
	 * past its end is refused.
	 */
	public static Map<String, BERTLV> parseTLV(byte[] data) {
		Map<String, BERTLV> map = new LinkedHashMap<String, BERTLV>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			if ((data[i] & 0x1F) == 0x1F) {
				i++;
				while (i < data.length && (data[i] & 0x80) != 0) {
					i++;
				}
			}
			i++;
			if (i >= data.length) {
				throw new IllegalArgumentException("TLV truncated at " + start);
			}
			byte[] tagBytes = new byte[i - start];
			System.arraycopy(data, start, tagBytes, 0, tagBytes.length);
			int len = data[i] & 0xFF;
			i++;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 2 || i + n > data.length) {
					throw new IllegalArgumentException("bad TLV length at " + start);
				}
				len = 0;
				for (int k = 0; k < n; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				throw new IllegalArgumentException("TLV value truncated at " + start);
			}
			byte[] value = new byte[len];
			System.arraycopy(data, i, value, 0, len);
			i += len;
			String tag = ByteUtils.byteArray2HexString(tagBytes);
			map.put(tag, new BERTLV(tag, value));
		}
		return map;
	}

	/** Builds the TLV items one after another and returns them as upper-case hex. */
	public static String makeTlvHex(List<BERTLV> tlvs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BERTLV tlv : tlvs) {
			byte[] tag = ByteUtils.hexString2ByteArray(tlv.getTag());
			out.write(tag, 0, tag.length);
			int len = tlv.getValueBytes().length;
			if (len < 0x80) {
				out.write(len);
			} else if (len < 0x100) {
				out.write(0x81);
				out.write(len);
			} else {
				out.write(0x82);
				out.write(len >> 8);
				out.write(len & 0xFF);
			}
			out.write(tlv.getValueBytes(), 0, len);
		}
		return ByteUtils.byteArray2HexString(out.toByteArray());
	}
}
