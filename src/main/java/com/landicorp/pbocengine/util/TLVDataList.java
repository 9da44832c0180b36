/*
 * Keeps valid TLV items in insertion order, with duplicate tags allowed. fromBinary decodes a hex
 * string and parses items back to back, lookups and removal compare tags ignoring case, and
 * toString concatenates each item's hex.
 */
package com.landicorp.pbocengine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV 数据项列表（保持顺序，标签可重复）
 */
public class TLVDataList {
    private final List<TLVData> data = new ArrayList<TLVData>();

    /** 解析十六进制 TLV 串；null 或空串得到空列表，数据不完整时抛出 IllegalArgumentException */
    public static TLVDataList fromBinary(String hex) {
        TLVDataList list = new TLVDataList();
        byte[] bytes = ByteUtil.hexString2Bytes(hex);
        // Each item's raw length is at least one byte, so the loop always ends. An incomplete item
        // is invalid, and addTLV then throws.
        for (int offset = 0; offset < bytes.length; ) {
            TLVData tlv = new TLVData(bytes, offset) {
            };
            list.addTLV(tlv);
            offset += tlv.getRawData().length;
        }
        return list;
    }

    public int size() {
        return data.size();
    }

    public boolean contains(String tag) {
        return getTLV(tag) != null;
    }

    /** 第一个标签相同的项，没有时返回 null */
    public TLVData getTLV(String tag) {
        for (TLVData tlv : data) {
            if (tlv.getTag().equalsIgnoreCase(tag)) {
                return tlv;
            }
        }
        return null;
    }

    public TLVData getTLV(int index) {
        return data.get(index);
    }

    /** 只接受有效的项 */
    public void addTLV(TLVData tlv) {
        // Every item in the list is therefore valid, so toString never adds "" for an item.
        if (!tlv.isValid()) {
            throw new IllegalArgumentException("tlv is not valid!");
        }
        data.add(tlv);
    }

    /** 删除所有该标签的项 */
    public void remove(String tag) {
        // The loop walks backwards so that removing an entry does not shift entries that have not
        // been checked yet.
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getTag().equalsIgnoreCase(tag)) {
                data.remove(i);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TLVData tlv : data) {
            sb.append(tlv);
        }
        return sb.toString();
    }
}
