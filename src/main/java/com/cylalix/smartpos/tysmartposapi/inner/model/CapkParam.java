/*
 * Parses CAPK TLV bytes and keeps the upper-cased 9F06 and 9F22 values as the object's identity.
 * If a tag repeats, its last occurrence wins.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

/**
 * 公钥参数（TLV），以 9F06（RID）和 9F22（公钥索引）区分
 */
public class CapkParam {

    private String rid;
    private String index;

    public static CapkParam unpack(byte[] data) {
        CapkParam param = new CapkParam();
        for (Tlv tlv : TlvUtils.builderTlvList(GPMethods.bytesToHexString(data))) {
            if ("9F06".equalsIgnoreCase(tlv.getTag())) {
                param.rid = tlv.getValue().toUpperCase();
            } else if ("9F22".equalsIgnoreCase(tlv.getTag())) {
                param.index = tlv.getValue().toUpperCase();
            }
        }
        return param;
    }

    @Override
    public boolean equals(Object o) {
        // Both values must be present for a match. An object missing either one equals nothing,
        // itself included.
        if (!(o instanceof CapkParam) || rid == null || index == null) {
            return false;
        }
        CapkParam other = (CapkParam) o;
        return rid.equals(other.rid) && index.equals(other.index);
    }

    @Override
    public int hashCode() {
        // Concatenation stays consistent with equals. A missing value contributes the text null,
        // so rid A0 with no index hashes as A0null.
        return (rid + index).hashCode();
    }
}
