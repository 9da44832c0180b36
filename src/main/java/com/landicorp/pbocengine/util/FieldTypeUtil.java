/*
 * Pads a string to a minimum length on the left or right; null counts as empty and longer strings
 * are never cut, so "12" left-padded with '0' to 6 gives "000012".
 */
package com.landicorp.pbocengine.util;

/**
 * 域数据格式处理
 */
public final class FieldTypeUtil {
    private FieldTypeUtil() {
    }

    /** 用 pad 填充到 len 位（left 为左补），已达到长度的原样返回 */
    public static String addPadding(String value, boolean left, char pad, int len) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (sb.length() < len) {
            if (left) {
                sb.insert(0, pad);
            } else {
                sb.append(pad);
            }
        }
        return sb.toString();
    }
}
