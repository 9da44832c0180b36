/*
 * A public key and a private key, set once in the constructor. The name matches
 * java.security.KeyPair, so code that uses both, such as SM2Util, must fully qualify one of them.
 */
package privador.sdk.api.key;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 会话密钥对（客户端生成，公钥在密钥交换时发给服务端）
 */
public class KeyPair {

    private PublicKey publicKey;
    private PrivateKey privateKey;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
