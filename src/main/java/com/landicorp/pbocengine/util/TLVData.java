/*
 * Parses and builds single BER-TLV items: a tag of one or more bytes, a length byte that is either
 * short form or 0x81 to 0x83 followed by one to three length bytes, and the value. The parsing
 * constructor reads one item at an offset and marks it invalid when the bytes run out, while
 * fromData encodes a tag given as hex and a value into raw bytes. All fields are final, and array
 * getters hand out copies. TLVDataList steps through a buffer by each item's raw length.
 */
package com.landicorp.pbocengine.util;

/**
 * 一个 BER-TLV 数据项（标签、长度、值）
 */
public class TLVData {
    /**
     * The whole encoded item. For an invalid parsed item it runs from the offset to the end of the
     * input and is at least one byte long, so a caller stepping by its length always moves
     * forward.
     */
    private final byte[] rawData;
    private final String tag;
    private final byte[] value;
    private final boolean valid;

    private TLVData(byte[] rawData, String tag, byte[] value, boolean valid) {
        this.rawData = rawData;
        this.tag = tag;
        this.value = value;
        this.valid = valid;
    }

    /**
     * 从 data 的 offset 处解析一项；数据不完整时该项无效，原始数据取到末尾（至少一个字节）
     */
    protected TLVData(byte[] data, int offset) {
        int p = offset;
        String t = null;
        byte[] v = null;
        int end = data.length;
        if (p < end) {
            int tagLen = tagLength(data, p);
            // The tag must be followed by at least one byte, because the length byte is read next.
            if (tagLen > 0 && p + tagLen < end) {
                t = ByteUtil.bytes2HexString(java.util.Arrays.copyOfRange(data, p, p + tagLen));
                p += tagLen;
                int len = data[p++] & 0xFF;
                boolean ok = true;
                // Long form: 0x81 to 0x83 give the number of length bytes that follow. For
                // example, 81 C8 gives a length of 200. More than three length bytes, or too few
                // bytes left, makes the item invalid.
                if (len > 0x80) {
                    int n = len & 0x7F;
                    ok = n <= 3 && p + n <= end;
                    len = 0;
                    for (int i = 0; ok && i < n; i++) {
                        len = (len << 8) | (data[p++] & 0xFF);
                    }
                } else if (len == 0x80) {
                    // 0x80, the indefinite length, is rejected.
                    ok = false;
                }
                // The value must fit in the remaining bytes. Otherwise v stays null and the item
                // is invalid.
                if (ok && p + len <= end) {
                    v = java.util.Arrays.copyOfRange(data, p, p + len);
                    p += len;
                }
            }
        }
        this.valid = v != null;
        this.tag = valid ? t : (t == null ? "" : t);
        this.value = valid ? v : new byte[0];
        // Example: an incomplete item at offset 2 of a 5-byte array keeps bytes 2 to 4. When the
        // offset equals the array length, copyOfRange pads to one zero byte.
        this.rawData = java.util.Arrays.copyOfRange(data, offset, valid ? p : Math.max(end, offset + 1));
    }

    /** 标签字节数；不是合法标签时返回 0 */
    private static int tagLength(byte[] data, int p) {
        // When the low five bits are not all set, the tag is one byte. Otherwise the following
        // bytes belong to the tag while bit 8 is set, and the first byte with bit 8 clear ends it.
        // For example, 9F 02 gives 2, and a lone 9F gives 0 because the data runs out.
        if ((data[p] & 0x1F) != 0x1F) {
            return 1;
        }
        int i = p + 1;
        while (i < data.length && (data[i] & 0x80) != 0) {
            i++;
        }
        return i < data.length ? i - p + 1 : 0;
    }

    public static TLVData fromData(String tag, byte[] value) {
        byte[] tagBytes;
        try {
            tagBytes = ByteUtil.hexString2Bytes(tag);
        } catch (IllegalArgumentException e) {
            tagBytes = new byte[0];
        }
        // The hex must decode to exactly one complete tag. For example, "9F" fails because the tag
        // is unterminated, and "5A00" fails because the tag length of 1 is not 2.
        boolean valid = value != null && tag != null && tag.length() % 2 == 0 && tagBytes.length > 0
                && tagLength(tagBytes, 0) == tagBytes.length;
        if (!valid) {
            return new TLVData(new byte[0], tag == null ? "" : tag, value == null ? new byte[0] : value, false);
        }
        byte[] len;
        // Length encoding examples: 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
        if (value.length < 0x80) {
            len = new byte[]{(byte) value.length};
        } else if (value.length < 0x100) {
            len = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            len = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        byte[] raw = new byte[tagBytes.length + len.length + value.length];
        System.arraycopy(tagBytes, 0, raw, 0, tagBytes.length);
        System.arraycopy(len, 0, raw, tagBytes.length, len.length);
        System.arraycopy(value, 0, raw, tagBytes.length + len.length, value.length);
        // The tag is kept in upper case, and the value is copied so the caller's array cannot
        // change the item.
        return new TLVData(raw, tag.toUpperCase(java.util.Locale.ROOT), value.clone(), true);
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getBytesValue() {
        return value.clone();
    }

    /** 值的第一个字节；空值返回 0 */
    public byte getByteValue() {
        return value.length == 0 ? 0 : value[0];
    }

    /** 值的十六进制文本 */
    public String getValue() {
        return ByteUtil.bytes2HexString(value);
    }

    public boolean isValid() {
        return valid;
    }

    public byte[] getRawData() {
        return rawData.clone();
    }

    /** 整项（TLV）的十六进制文本；无效项为 "" */
    @Override
    public String toString() {
        return valid ? ByteUtil.bytes2HexString(rawData) : "";
    }
}
