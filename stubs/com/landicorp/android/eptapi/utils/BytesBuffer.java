// Stand-in for the A8 device API's output byte buffer filled by the EMV kernel calls.
package com.landicorp.android.eptapi.utils;

public class BytesBuffer {
    private byte[] data;

    public BytesBuffer() {
    }

    public BytesBuffer(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String toHexString() {
        return BytesUtil.bytes2HexString(data);
    }

    /** Bytes [offset, offset+len), clipped to the data held. */
    public BytesBuffer subBytes(int offset, int len) {
        if (data == null || offset >= data.length) {
            return new BytesBuffer(new byte[0]);
        }
        int n = Math.max(0, Math.min(len, data.length - offset));
        return new BytesBuffer(BytesUtil.subBytes(data, offset, n));
    }

    public boolean contains(byte[] part) {
        if (data == null || part == null || part.length == 0) {
            return false;
        }
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
