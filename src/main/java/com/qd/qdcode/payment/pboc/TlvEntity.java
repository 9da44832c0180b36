/*
 * Holds one TLV element as byte arrays and turns it back into bytes. The setters check the tag
 * size and derive the encoded length field from the value, so the length is never set directly;
 * getBytes joins tag, length and value in that order. Before any setter call the tag and length
 * are each a single zero byte and the value is null.
 */
package com.qd.qdcode.payment.pboc;

import com.qd.qdcode.utils.SecurityUtil;

/**
 * byte[] 形式的 TLV 数据处理
 */
public class TlvEntity {
    /**
     * tag最多2个字节，length最多3个字节
     * 短格式(T占一个字节)：tag+Length+Value
     * 长格式(T占2个字节):tag+Length+Value
     */
    private byte[] tag = {0};

    /**
     * Encoded length field computed by setValue: one byte, or 0x81 or 0x82 followed by one or two
     * length bytes.
     */
    private byte[] length = {0};

    private byte[] value;

    public byte[] getTag() {
        return tag;
    }

    public byte[] getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * 设置tag
     *
     * @param tag
     * @return
     */
    public boolean setTag(byte[] tag) {
        if (tag == null){
            return false;
        }
        // Only one- or two-byte tags are accepted; a rejected tag leaves the previous one in
        // place.
        if (tag.length < 1 || tag.length > 2) {
            return false;
        }
        // A single byte whose low five bits are 0x1F announces a second byte, so it cannot stand
        // alone; the first byte of a two-byte tag is not checked.
        if (((tag[0] & 0x1F) == 0x1F) && (tag.length == 1)) {
            return false;
        }
        // Stores the caller's array reference as it is.
        this.tag = tag;
        return true;
    }

    /**
     * 设置标签
     *
     * @param tag
     * @return
     */
    public boolean setTag(String tag) {
        try {
            return setTag(SecurityUtil.hexToBytes(tag));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置值
     *
     * @param value
     * @return 是否设置成功
     */
    public boolean setValue(byte[] value) {
        if ((value == null) || (value.length == 0)) {
            return false;
        }
        // Examples: 5 bytes gives {05}, 200 gives {81, C8}, 300 gives {82, 01, 2C}; a value of
        // 65536 bytes or more matches no branch, so the earlier length encoding is kept while the
        // value is replaced.
        if (value.length < (1 << 7)) {
            this.length = new byte[]{(byte) (value.length)};
        } else if ((value.length > ((1 << 7) - 1)) && (value.length < (1 << 8))) {
            this.length = new byte[]{(byte) 0x81, (byte) (value.length)};
        } else if ((value.length > ((1 << 8) - 1)) && (value.length < 1 << 16)) {
            this.length = new byte[]{(byte) 0x82,(byte) ((value.length >> 8) & 0xff),(byte) (value.length & 0xff)} ;
        }
        this.value = value;
        return true;
    }

    /**
     * @param value
     * @return
     */
    public boolean setValue(String value) {
        // Any exception from the hex conversion becomes false, leaving the current value and
        // length unchanged.
        try {
            return setValue(SecurityUtil.hexToBytes(value));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 将tag，length，Value 拼接为byte[]
     *
     * @return
     */
    public byte[] getBytes() {
        // With a null value the output is tag plus length only; an untouched entity yields {00,
        // 00}.
        int tlvLen = this.tag.length + this.length.length;
        if (this.value != null) {
            tlvLen += this.value.length;
        }
        byte[] tlvBytes = new byte[tlvLen];
        System.arraycopy(this.tag, 0, tlvBytes, 0, this.tag.length);
        int currentIndex = 0 + this.tag.length;
        System.arraycopy(this.length, 0, tlvBytes, currentIndex, this.length.length);
        currentIndex += this.length.length;
        if(this.value == null){
            return tlvBytes;
        }
        System.arraycopy(this.value, 0, tlvBytes, currentIndex, this.value.length);
        return tlvBytes;
    }
}
