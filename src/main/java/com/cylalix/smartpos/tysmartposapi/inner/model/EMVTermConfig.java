/*
 * Collects EMV terminal settings through setters and serialises them into one TLV byte array with
 * packVariable. Tags are written in a fixed order, with extField entries last. String fields left
 * null are skipped, while the four numeric fields are always written, so an unset number goes out
 * as zero.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.util.Map;

/**
 * EMV 终端配置，packVariable 打包为 TLV（与 EmvHelper.getEMVTermConfig 解析方式一致）
 */
public class EMVTermConfig {

    private String termId;
    private String referCurrCode;
    private int referCurrExp;
    private long referCurrCon;
    private String capability;
    private String countryCode;
    private String merchId;
    private int termType;
    private String extCapability;
    private String merchCateCode;
    private String merchName;
    private String transCurrCode;
    private int transCurrExp;
    /**
     * Extra tag-to-value pairs appended after the fixed tags. Each value becomes text through
     * String.valueOf, so a null value is packed as the text null.
     */
    private Map<String, Object> extField;

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public void setReferCurrCode(String referCurrCode) {
        this.referCurrCode = referCurrCode;
    }

    public void setReferCurrExp(int referCurrExp) {
        this.referCurrExp = referCurrExp;
    }

    public void setReferCurrCon(long referCurrCon) {
        this.referCurrCon = referCurrCon;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }

    public void setTermType(int termType) {
        this.termType = termType;
    }

    public void setExtCapability(String extCapability) {
        this.extCapability = extCapability;
    }

    public void setMerchCateCode(String merchCateCode) {
        this.merchCateCode = merchCateCode;
    }

    public void setMerchName(String merchName) {
        this.merchName = merchName;
    }

    public void setTransCurrCode(String transCurrCode) {
        this.transCurrCode = transCurrCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public void setExtField(Map<String, Object> extField) {
        this.extField = extField;
    }

    /**
     * 按标签打包为 TLV 字节，未设置的字符串项不打包
     */
    public byte[] packVariable() {
        StringBuilder sb = new StringBuilder();
        if (termId != null) {
            // termId, merchId, merchCateCode and merchName are plain text and go through
            // str2HexStr. referCurrCode, capability, countryCode, extCapability and transCurrCode
            // are packed as given, so those values must already be hex.
            sb.append(TlvUtils.packet("9F1C", GPMethods.str2HexStr(termId)));
        }
        if (referCurrCode != null) {
            sb.append(TlvUtils.packet("9F3C", referCurrCode));
        }
        // Numeric fields have no null state, so this tag, FF0C, 9F35 and 5F36 are always packed.
        // An unset exponent goes out as zero.
        sb.append(TlvUtils.packet("9F3D", GPMethods.Int2HexStr(referCurrExp, 2)));
        // Long.toHexString, then left zero padding to 8 digits: 1000 becomes 3e8 and then
        // 000003e8, in lower case.
        sb.append(TlvUtils.packet("FF0C", GPMethods.paddingLeft0(Long.toHexString(referCurrCon), 8)));
        if (capability != null) {
            sb.append(TlvUtils.packet("9F33", capability));
        }
        if (countryCode != null) {
            sb.append(TlvUtils.packet("9F1A", countryCode));
        }
        if (merchId != null) {
            sb.append(TlvUtils.packet("9F16", GPMethods.str2HexStr(merchId)));
        }
        sb.append(TlvUtils.packet("9F35", GPMethods.Int2HexStr(termType, 2)));
        if (extCapability != null) {
            sb.append(TlvUtils.packet("9F40", extCapability));
        }
        if (merchCateCode != null) {
            sb.append(TlvUtils.packet("9F15", GPMethods.str2HexStr(merchCateCode)));
        }
        if (merchName != null) {
            sb.append(TlvUtils.packet("9F4E", GPMethods.str2HexStr(merchName)));
        }
        if (transCurrCode != null) {
            sb.append(TlvUtils.packet("5F2A", transCurrCode));
        }
        sb.append(TlvUtils.packet("5F36", GPMethods.Int2HexStr(transCurrExp, 2)));
        if (extField != null) {
            // Entries follow the map's own iteration order. An entry can repeat a fixed tag, in
            // which case both copies are packed.
            for (Map.Entry<String, Object> e : extField.entrySet()) {
                sb.append(TlvUtils.packet(e.getKey(), String.valueOf(e.getValue())));
            }
        }
        // The accumulated hex text is converted to bytes in one step at the end.
        return GPMethods.str2bytes(sb.toString());
    }

    @Override
    public String toString() {
        return "EMVTermConfig{termId=" + termId + ", merchId=" + merchId + ", countryCode=" + countryCode + ", transCurrCode=" + transCurrCode + "}";
    }
}
