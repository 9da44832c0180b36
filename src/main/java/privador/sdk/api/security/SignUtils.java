/*
 * Signs and verifies with the algorithm named by RSAUtils.SIGN_ALGORITHMS, creating a new
 * Signature for each call. verify returns false when the signature does not match the data.
 */
package privador.sdk.api.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * SHA1WithRSA 签名/验签
 */
public class SignUtils {

    public static byte[] signSHA1RSA(PrivateKey privateKey, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(RSAUtils.SIGN_ALGORITHMS);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    public static boolean verifySHA1RSA(PublicKey publicKey, byte[] data, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance(RSAUtils.SIGN_ALGORITHMS);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }
}
