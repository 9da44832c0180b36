/*
 * Ordered list of A8TLVData entries. It can be parsed from a concatenated byte or hex buffer,
 * queried by tag, filtered, and written back by joining each entry's raw bytes. Every added entry
 * must pass isValid, so parsing also throws on a rejected record.
 */
package com.qd.qdcode.deivce.liandi.A8;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class A8TLVDataList {
    private List<A8TLVData> data = new ArrayList();

    public static A8TLVDataList fromBinary(byte[] bytes) {
        A8TLVDataList list = new A8TLVDataList();

        // Each entry starts where the previous entry's raw bytes end, so the buffer is read as
        // back-to-back records. An empty array gives an empty list.
        for(int offset = 0; offset < bytes.length; ) {
            A8TLVData tlv = A8TLVData.fromRawData(bytes, offset);
            list.addTLV(tlv);
            offset += tlv.getRawData().length;
        }

        return list;
    }

    public static A8TLVDataList fromBinary(String hex) {
        return fromBinary(BytesUtil.hexString2Bytes(hex));
    }

    public int size() {
        return this.data.size();
    }

    public byte[] toBinary() {
        byte[][] rawData = new byte[this.data.size()][];

        for(int i = 0; i < this.data.size(); ++i) {
            rawData[i] = this.data.get(i).getRawData();
        }

        return BytesUtil.merage(rawData);
    }

    public boolean contains(String tag) {
        return this.getTLV(tag) != null;
    }

    /**
     * Returns the first entry with the tag, or null. Later duplicates are never reached.
     */
    public A8TLVData getTLV(String tag) {
        for (A8TLVData tlv : this.data) {
            if (tlv.getTag().equals(tag)) {
                return tlv;
            }
        }
        return null;
    }

    public A8TLVDataList getTLVs(String... tags) {
        A8TLVDataList list = new A8TLVDataList();

        for (String tag : tags) {
            A8TLVData tlv = this.getTLV(tag);
            if (tlv != null) {
                list.addTLV(tlv);
            }
        }

        // Returns null, not an empty list, when no tag matched, so callers must check for null.
        return list.size() == 0 ? null : list;
    }

    public A8TLVData getTLV(int index) {
        return this.data.get(index);
    }

    public void addTLV(A8TLVData tlv) {
        if (!tlv.isValid()) {
            throw new IllegalArgumentException("tlv is not valid!");
        } else {
            this.data.add(tlv);
        }
    }

    /**
     * Keeps only entries whose tag is listed, stepping the index the same way as remove.
     */
    public void retainAll(String... tags) {
        List tagList = Arrays.asList(tags);
        int i = 0;

        while (i < this.data.size()) {
            if (!tagList.contains(this.data.get(i).getTag())) {
                this.data.remove(i);
                continue;
            }
            i++;
        }
    }

    public void remove(String tag) {
        int i = 0;

        // The index advances only when nothing was removed, because a removal shifts the next
        // entry into position i. For example, removing "5A" from [9F02, 5A, 5A] checks i=1 twice
        // and leaves [9F02].
        while (i < this.data.size()) {
            if (tag.equals(this.data.get(i).getTag())) {
                this.data.remove(i);
                continue;
            }
            i++;
        }
    }

    public void removeAll(String... tags) {
        List tagList = Arrays.asList(tags);
        int i = 0;

        while (i < this.data.size()) {
            if (tagList.contains(this.data.get(i).getTag())) {
                this.data.remove(i);
                continue;
            }
            i++;
        }
    }

    @Override
    public String toString() {
        // An empty list prints the default Object form rather than an empty hex string.
        return this.data.isEmpty() ? super.toString() : BytesUtil.bytes2HexString(this.toBinary());
    }
}
