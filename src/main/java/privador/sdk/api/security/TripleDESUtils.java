/*
 * Triple DES with a new Cipher per call. Encryption output is a multiple of 8 bytes, and a full
 * 8-byte pad block is added when the input already is one; for example, 16 bytes encrypt to 24. A
 * wrong key usually fails the padding check with BadPaddingException.
 */
package privador.sdk.api.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES：DESede/ECB/PKCS5Padding，24字节密钥
 */
public class TripleDESUtils {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    public static byte[] encryptBytes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        return cipher.doFinal(data);
    }

    public static byte[] decryptBytes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        return cipher.doFinal(data);
    }
}
