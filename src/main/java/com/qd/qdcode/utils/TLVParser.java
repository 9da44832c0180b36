/*
 * Parses hex TLV strings with BER-style tags and lengths into a map keyed by tag. makeTag55
 * rejoins the parsed elements in a caller-chosen tag order, so parserTLV must run first on the
 * same instance. The static buildTLV overloads encode a map's entries in the order of a tag array.
 * The public arrays hold the tag orders used for the different channels and fields.
 */
package com.qd.qdcode.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TLVParser {

    private static final String[] TAGS = new String[]{
            "5A", "9F26", "9F37", "9F36", "82", "95", "9F33","9F10", "57", "9F34", "9A","9C" , "9F02", "5F2A", "9F1A", "5F34"};

    public static final String[] CUPA_BuildTags = new String[]{
            "9F26", "9F27", "9F10", "9F37", "9F36", "95","9A", "9C", "9F02", "5F2A", "82", "9F1A","9F03","9F33"
    };

    public static final String[] POSP_BuildTags = new String[]{
            "9F26", "9F27", "9F10", "9F36", "9F37", "95", "9A", "9C", "9F02", "5F2A", "9F1A","9F03","82","9F33"
    };

    public static final String[] GLOBE_BILL_59Tags = new String[]{
            "T1", "T2", "T3", "T4", "T5", "TD", "TN", "TS", "TV"
    };

    public static final String[] GLOBE_BILL_59Tags_T5 = new String[]{
            "TY", "SN", "RD",
            "ED", "VE"
    };

    public static final String[] GLOBE_BILL_59Tags_T4 = new String[]{
            "JD", "WD", "J1"
    };

    public static final String[] F59Tags = new String[]{
            "A2", "A5"
    };

    public static String[] FN59Tags_A2 = new String[]{
            "01", "02", "03", "04", "05"
    };

    public static String[] FN59Tags_A5 = new String[]{
            "01", "02", "03", "04", "05"
    };

    /**
     * Values hold the length bytes exactly as received, followed by the value. Keys are upper case
     * because the input is upper-cased before parsing.
     */
    private HashMap<String, String> tlvs = new HashMap<String, String>();

    /**
     * Prints "1f", the low five bits of 0x9F. This is the same test parserTLV uses to detect a
     * two-byte tag.
     */
    public static void main(String[] args) {
        int chkv = Integer.parseInt("9F", 16); // 0x9f
        int nLastLenBits = chkv & 0x1f;
        System.out.println("" + Integer.toHexString(nLastLenBits));
    }

    /**
     * Upper-cases the lookup so any letter case matches. Returns null for a tag the last parse did
     * not contain.
     */
    public String getTag(String tag) {
        if (tag == null) return null;
        return tlvs.get(tag.toUpperCase());
    }

    /**
     * 解析
     *
     * @param tlvString
     */
    public TLVParser parserTLV(String tlvString) {
        // Clearing first keeps tags from an earlier parse from mixing with this one. Empty input,
        // or an element cut short, throws StringIndexOutOfBoundsException.
        tlvs.clear();
        StringBuffer sb = new StringBuffer(64);
        tlvString = tlvString.toUpperCase();
        int totallen = tlvString.length();
        int seek = 0;
        while (true) {
            int tagStart = seek;
            // 第1字节，计算是几字节tag
            String firstTag = tlvString.substring(seek + 0, seek + 2);
            System.out.println("firstTag:" + firstTag);
            // 0x9F == 1001 1111
            // 0x1F == 0001 1111
            int chkv = Integer.parseInt(firstTag, 16);
            int nLastLenBits = 0x1f & chkv;
            System.out.println("chkv:" + Integer.toHexString(nLastLenBits));
            // Example: "9F" & 0x1F = 0x1F, so the tag is four hex chars, such as "9F26". For "82",
            // 0x82 & 0x1F = 0x02, so the tag is one byte.
            if (nLastLenBits == 0x1f) {
                // 如果 末5bit都为1，则是2字节tag
                seek += 4;
            } else {
                seek += 2;
            }
            // 后面的L 长度
            // 如果 L小于81, 则是1字节长度
            // L标记为82， 表示后跟2字节长度
            // L标记为81, 表示后跟1字节长度
            String tag = tlvString.substring(tagStart, seek);
            String strLen = tlvString.substring(seek, seek + 2);
            int nLenSubLen = Integer.parseInt(strLen, 16);
            int dataLen = 0;
            int nLenShift = 0;
            // With the high bit set, the low 7 bits count the length bytes that follow. Example:
            // "81 20" gives nLenlen 1, 0x20 = 32 bytes, 64 hex chars, and a shift of 4. A short
            // form such as "08" gives 16 hex chars and a shift of 2.
            if ((nLenSubLen >> 7) == 1) {
                int nLenlen = 0x7f & nLenSubLen;
                strLen = tlvString.substring(seek + 2, seek + 2 + (nLenlen * 2));
                dataLen = Integer.parseInt(strLen, 16) * 2;
                nLenShift = (nLenlen * 2) + 2;
            } else {
                dataLen = Integer.parseInt(strLen, 16) * 2;
                nLenShift = 2;
            }
            seek += nLenShift;
            // 取V
            String value = tlvString.substring(seek, seek + dataLen);

            sb.append(tag);
            sb.append("\r\n");
            sb.append(strLen); // 2hex string
            sb.append("\r\n");
            sb.append(value);
            sb.append("\r\n");

            // The stored value starts with the length as received, 81/82 marker included.
            tlvs.put(tag, tlvString.substring(seek - nLenShift, seek) + value);

            seek += (dataLen);
            // The loop stops once the cursor reaches or passes the end. Each pass consumes exactly
            // one element.
            if (seek >= totallen) {
                break;
            }
        }
        return this;
    }

    /**
     * 按给定tag顺序拼接已解析的数据
     */
    public String makeTag55(String[] tags) {
        if (tlvs == null || tlvs.size() == 0) return null;
        StringBuffer sb = new StringBuffer();
        for (String tag : tags) {
            // 不发送5A和57
            if (tag.equalsIgnoreCase("5A") || tag.equalsIgnoreCase("57")) {
                continue;
            }
            String value = tlvs.get(tag);
            if (value == null) continue;
            sb.append(tag);
            sb.append(value);
        }
        return sb.toString();
    }

    /***
     * TLV格式
     */
    public static String buildTLV(String[] tags, Map<String, String> map) {
        if (map == null || map.size() == 0) return null;
        StringBuffer sb = new StringBuffer();
        for (String tag : tags) {
            String value = map.get(tag);
            if (!TextUtils.isEmpty(value)){
                sb.append(tag);
                sb.append(SecurityUtil.Int2HexStr(value.length(),2));
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Same as the overload above, except the length is the decimal character count, passed to
     * StringUtil.getLeftZeroNumString with width lenBit.
     */
    public static String buildTLV(String[] tags, Map<String, String> map, int lenBit) {
        if (map == null || map.size() == 0) return null;
        StringBuffer sb = new StringBuffer();
        for (String tag : tags) {
            String value = map.get(tag);
            if (!TextUtils.isEmpty(value)){
                sb.append(tag);
                sb.append(StringUtil.getLeftZeroNumString("" + value.length(), lenBit));
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
