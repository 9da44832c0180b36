/*
 * Immutable TLV item. The length is stored but has no getter, so callers read only tag and value.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

/**
 * TLV 数据项：标签、长度、值（十六进制字符串）
 */
public class Tlv {

    private final String tag;
    private final int length;
    private final String value;

    public Tlv(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
