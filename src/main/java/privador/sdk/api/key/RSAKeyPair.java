/*
 * Accepts only RSA keys at construction; the getters still return the general key types.
 */
package privador.sdk.api.key;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA密钥对
 */
public class RSAKeyPair extends KeyPair {

    public RSAKeyPair(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
        super(publicKey, privateKey);
    }
}
