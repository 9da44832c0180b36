/*
 * Thin wrappers over android.util.Base64, so they need the Android runtime. Malformed input to
 * decodeBase64 makes the decoder throw IllegalArgumentException.
 */
package privador.sdk.api.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64编解码（标准字母表）：编码不换行，解码忽略空白
 */
public class Base64Utils {

    public static String encodeBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 字符串按UTF-8编码后再做Base64
     */
    public static String encodeBase64String(String data) {
        return encodeBase64String(data.getBytes(Charset.forName("UTF-8")));
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
