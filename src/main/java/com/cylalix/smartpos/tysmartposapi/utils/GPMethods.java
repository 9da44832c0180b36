/*
 * Static helpers shared by the SDK. Hex and bit conversions are built on one lowercase HEX table,
 * and Int2HexStr and int2String reuse the padding helpers. Also provides DES/3DES ECB on hex
 * strings, SHA-256, and reading Android system properties by reflection. The hex helpers pass null
 * through as null, while desecb catches every exception, logs it through TYLog and returns null.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通用工具方法：十六进制转换、位运算、DES、系统属性
 */
public class GPMethods {

    /**
     * Indexed by a nibble 0 to 15, so hex output is always lowercase; desecb upper-cases its own
     * result.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转十六进制字符串（小写），null 返回 null
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        return bytesToHexString(src, src.length);
    }

    /**
     * 取前 len 个字节转十六进制字符串（小写）
     */
    public static String bytesToHexString(byte[] src, int len) {
        if (src == null) {
            return null;
        }
        // Clamps len to the range 0..src.length, so a negative len gives "" and an oversized len
        // covers the whole array.
        int n = Math.max(0, Math.min(len, src.length));
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            // Masking after the shift strips sign extension: byte 0xFF (-1) shifted right by 4 is
            // still -1, and the mask turns it into 15, giving "ff".
            sb.append(HEX[(src[i] >> 4) & 0x0F]).append(HEX[src[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组，null 返回 null，奇数长度时末位补0
     */
    public static byte[] str2bytes(String src) {
        if (src == null) {
            return null;
        }
        String s = src.trim();
        if (s.length() % 2 != 0) {
            // An odd length gets a trailing '0', so "abc" becomes the bytes ab c0.
            s = s + "0";
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex character throws NumberFormatException. "ff" parses to 255, which the cast
            // stores as -1.
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /**
     * 字符串按字节转十六进制字符串
     */
    public static String str2HexStr(String str) {
        if (str == null) {
            return null;
        }
        try {
            // UTF-8 is always supported, so the catch branch exists only because getBytes(String)
            // declares a checked exception.
            return bytesToHexString(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return bytesToHexString(str.getBytes());
        }
    }

    /**
     * 整数转十六进制字符串，左补0到 len 位
     */
    public static String Int2HexStr(int value, int len) {
        // Negative values give 8 hex digits, and values longer than len are not cut. For example,
        // Int2HexStr(0x1A, 4) is "001a".
        return paddingLeft0(Integer.toHexString(value), len);
    }

    /**
     * 整数转十进制字符串，左补0到 len 位
     */
    public static String int2String(int value, int len) {
        // Pads decimal digits, for example int2String(7, 3) is "007".
        return paddingLeft0(String.valueOf(value), len);
    }

    /**
     * 大端字节数组转整数
     */
    public static int bytes2Int(byte[] data) {
        int v = 0;
        for (byte b : data) {
            // Big-endian accumulation: {0x01, 0x02} gives 258 and an empty array gives 0. With
            // more than 4 bytes, the earliest bytes are shifted out of the int.
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }

    /**
     * 字节转8位二进制字符串（高位在前）
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            // (b >> i) & 1 reads bit i, so byte 5 gives "00000101".
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    /**
     * 二进制字符串（最多8位，高位在前）转字节
     */
    public static byte bitToByte(String bit) {
        // Parses base 2 and then narrows: "11111111" is 255 and becomes byte -1. Longer inputs
        // keep only their low 8 bits.
        return (byte) Integer.parseInt(bit, 2);
    }

    /**
     * 两个字节数组按位异或，长度取较短者
     */
    public static byte[] doXOR(byte[] a, byte[] b) {
        // Bytes past the shorter length are dropped, so inputs of 3 and 5 bytes give 3 bytes.
        int n = Math.min(a.length, b.length);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /**
     * DES/3DES ECB 运算，mode 0 加密，其它解密；密钥8/16/24字节（十六进制），返回大写十六进制
     */
    public static String desecb(String key, String data, int mode) {
        try {
            byte[] k = str2bytes(key);
            byte[] d = str2bytes(data);
            Cipher cipher;
            SecretKeySpec spec;
            // An 8-byte key selects single DES.
            if (k.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                spec = new SecretKeySpec(k, "DES");
            } else {
                // Any other length builds a 24-byte key from the first 16 bytes followed by the
                // first 8 again, so a 16-byte key runs as two-key 3DES. A key shorter than 16
                // bytes makes arraycopy throw, and the catch then returns null.
                byte[] k24 = new byte[24];
                System.arraycopy(k, 0, k24, 0, 16);
                System.arraycopy(k, 0, k24, 16, 8);
                // A full 24-byte key replaces the expanded copy and is used unchanged.
                if (k.length == 24) {
                    k24 = k;
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                spec = new SecretKeySpec(k24, "DESede");
            }
            // With NoPadding the data must be a multiple of 8 bytes; otherwise doFinal throws and
            // null is returned.
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
            return bytesToHexString(cipher.doFinal(d)).toUpperCase();
        } catch (Exception e) {
            TYLog.e("GPMethods", "desecb : " + e.getMessage());
            return null;
        }
    }

    /**
     * SHA-256 摘要，返回十六进制字符串
     */
    public static String computeHash(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Throws NoSuchAlgorithmException if SHA-256 is unavailable. The result is 64 lowercase
        // hex characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return bytesToHexString(digest.digest(data));
    }

    /**
     * 读取系统属性，未设置时返回默认值
     */
    public static String getProperty(String key, String def) {
        try {
            // SystemProperties is a hidden framework class reached by reflection. Any failure,
            // including running outside Android, returns def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * 右补F到 len 位
     */
    public static String paddingF(String src, int len) {
        StringBuilder sb = new StringBuilder(src == null ? "" : src);
        // A string already at len or longer comes back unchanged. paddingF("12", 4) is "12FF", and
        // null is treated as empty.
        while (sb.length() < len) {
            sb.append('F');
        }
        return sb.toString();
    }

    /**
     * 左补0到 len 位
     */
    public static String paddingLeft0(String src, int len) {
        StringBuilder sb = new StringBuilder(src == null ? "" : src);
        while (sb.length() < len) {
            // Inserts at index 0 repeatedly, so paddingLeft0("1a", 4) gives "001a"; null becomes
            // len zeros.
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
