/*
 * Keeps one process-wide map from EMV tag number to value, reached through getInstance and shared
 * by every transaction step. Arrays are cloned on the way in and out, so neither the caller nor
 * the store can change the other's bytes, and every method locks the instance.
 */
package com.cylalix.smartpos.emv.inter;

import java.util.HashMap;
import java.util.Map;

/**
 * EMV 内核数据区：内核在交易中使用的 TLV 数据（终端配置、卡片数据、交易数据）
 */
public class EmvInterface {

    private static EmvInterface sInstance;

    /**
     * Keyed by the tag as an int, such as 0x9F02 or 0x5A; setting a tag again replaces its value.
     */
    private final Map<Integer, byte[]> mTlv = new HashMap<>();

    public static synchronized EmvInterface getInstance() {
        if (sInstance == null) {
            sInstance = new EmvInterface();
        }
        return sInstance;
    }

    /**
     * 设置标签值，空值删除该标签；返回 0
     */
    public synchronized int emvSetTlv(int tag, byte[] value) {
        if (value == null || value.length == 0) {
            mTlv.remove(tag);
        } else {
            mTlv.put(tag, value.clone());
        }
        return 0;
    }

    /**
     * 标签值，没有时返回 null
     */
    public synchronized byte[] emvGetTlv(int tag) {
        byte[] v = mTlv.get(tag);
        return v == null ? null : v.clone();
    }

    /**
     * 开始新交易时清除卡片与交易数据，终端配置（由 emvKernelConfig 重新写入）一并清除
     */
    public synchronized void clear() {
        mTlv.clear();
    }
}
