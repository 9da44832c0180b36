// Stand-in for the A8 device API's string helper (GBK decoding).
package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

public final class StringUtil {
    private StringUtil() {
    }

    public static String fromGBK(byte[] data) {
        return data == null ? null : new String(data, Charset.forName("GBK"));
    }
}
