/*
 * Keeps a tag, length and value as strings, set only by the constructor; nothing checks that they
 * agree.
 */
package com.qd.qdcode.payment.pboc;

/**
 * 字符串形式的 TLV 数据
 */
public class TLV {
    private String tag;
    private String length;
    private String value;

    public TLV(String tag, String length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }
}
