/*
 * Parses AID TLV bytes and keeps only the upper-cased 9F06 value, the last one if it repeats, as
 * the object's identity.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

/**
 * AID 参数（TLV），以 9F06（AID）区分
 */
public class AidParam {

    private String aid;

    public static AidParam unpack(byte[] data) {
        AidParam param = new AidParam();
        for (Tlv tlv : TlvUtils.builderTlvList(GPMethods.bytesToHexString(data))) {
            if ("9F06".equalsIgnoreCase(tlv.getTag())) {
                param.aid = tlv.getValue().toUpperCase();
            }
        }
        return param;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use that value alone, regardless of its original hex case. An
        // object without 9F06 equals nothing, itself included.
        return o instanceof AidParam && aid != null && aid.equals(((AidParam) o).aid);
    }

    @Override
    public int hashCode() {
        return aid == null ? 0 : aid.hashCode();
    }
}
