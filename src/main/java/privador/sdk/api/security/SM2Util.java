/*
 * SM2 key generation, signing, verification and encryption on BouncyCastle. Keys arrive as JCE
 * BCEC key objects, and toParams turns them into the lightweight parameters that SM2Signer and
 * SM2Engine need. One SecureRandom is shared by key generation, signing and encryption.
 */
package privador.sdk.api.security;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

import privador.sdk.api.key.KeyPair;

/**
 * SM2：曲线 sm2p256v1；签名用默认用户ID，DER编码；加密密文顺序 C1C3C2（C1为非压缩点）
 */
public class SM2Util {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static KeyPair generateGMKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BCECUtil.PROVIDER);
        kpg.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        // Fully qualified because KeyPair here means the project's own class, which this method
        // returns.
        java.security.KeyPair kp = kpg.generateKeyPair();
        return new KeyPair(kp.getPublic(), kp.getPrivate());
    }

    public static byte[] sign(BCECPrivateKey privateKey, byte[] data) throws Exception {
        SM2Signer signer = new SM2Signer();
        // The random source supplies a fresh nonce for each signature, so signing the same data
        // twice gives different bytes, and both still verify.
        signer.init(true, new ParametersWithRandom(toParams(privateKey), RANDOM));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public static boolean verify(BCECPublicKey publicKey, byte[] data, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        // Verification needs no randomness, so the public parameters are passed as they are.
        signer.init(false, toParams(publicKey));
        signer.update(data, 0, data.length);
        return signer.verifySignature(sign);
    }

    public static byte[] encrypt(BCECPublicKey publicKey, byte[] data) throws Exception {
        // decrypt must use the same C1C3C2 order. The ciphertext is 65 bytes of C1, then 32 bytes
        // of SM3 hash C3, then C2 as long as the data; for example, 16 bytes of plaintext give
        // 113.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(toParams(publicKey), RANDOM));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(BCECPrivateKey privateKey, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, toParams(privateKey));
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * Rebuilds the curve, base point, order and cofactor from the key's spec.
     */
    private static ECDomainParameters domain(ECParameterSpec spec) {
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }

    private static ECPublicKeyParameters toParams(BCECPublicKey key) {
        return new ECPublicKeyParameters(key.getQ(), domain(key.getParameters()));
    }

    private static ECPrivateKeyParameters toParams(BCECPrivateKey key) {
        return new ECPrivateKeyParameters(key.getD(), domain(key.getParameters()));
    }
}
