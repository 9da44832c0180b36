/*
 * Encryption and decryption share process, which builds a new padded SM4 cipher for each call, so
 * calls share no state.
 */
package privador.sdk.api.security;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4：ECB模式，PKCS7(PKCS5)填充，16字节密钥
 */
public class SM4Util {

    public static byte[] encrypt_Ecb_Padding(byte[] key, byte[] data) throws Exception {
        return process(true, key, data);
    }

    public static byte[] decrypt_Ecb_Padding(byte[] key, byte[] cipherText) throws Exception {
        return process(false, key, cipherText);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        // getOutputSize is exact when encrypting: 20 bytes give 32, and 16 give 32 because a full
        // pad block is added. When decrypting, doFinal strips the padding, so len can come out
        // shorter.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        // The copy happens only when padding was removed, for example 32 cipher bytes that held 20
        // data bytes.
        if (len == out.length) {
            return out;
        }
        byte[] ret = new byte[len];
        System.arraycopy(out, 0, ret, 0, len);
        return ret;
    }
}
