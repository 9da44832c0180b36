/*
 * Computes MD5 digests of byte arrays, or of strings encoded as UTF-8 and rendered as hex through
 * HexUtils; each method catches every exception and returns null instead of throwing.
 */
package privador.sdk.api.security;

import java.security.MessageDigest;

import privador.sdk.api.codec.HexUtils;

public class MD5Utils {

    /**
     * MD5加密后返回byte[]，失败返回null
     */
    public static byte[] getMD5Digest(byte[] source) {
        try {
            MessageDigest in = MessageDigest.getInstance("MD5");
            in.reset();
            in.update(source);
            return in.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5加密（UTF-8编码）后返回十六进制String，失败返回null
     */
    public static String getMD5String(String source) {
        try {
            // A null source throws inside this try and is turned into a null result by the catch
            // below.
            byte[] md5Digest = getMD5Digest(source.getBytes("UTF-8"));
            return HexUtils.encodeHex(md5Digest);
        } catch (Exception e) {
            return null;
        }
    }
}
