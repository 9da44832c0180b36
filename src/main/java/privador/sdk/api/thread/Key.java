/*
 * Session key material that CertManager stores per certificate ID: the client key pair, the server
 * public key and an expiry time. Each is set separately, with no checks. The class is abstract
 * without abstract methods; its subclasses mark the algorithm family.
 */
package privador.sdk.api.thread;

import java.security.PublicKey;
import java.util.Date;

import privador.sdk.api.key.KeyPair;

/**
 * 一个会话的密钥：客户端密钥对、服务端公钥、过期时间
 */
public abstract class Key {

    private KeyPair keyPair;
    private PublicKey publicKey;
    private Date overDueTime;

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public Date getOverDueTime() {
        return overDueTime;
    }

    public void setOverDueTime(Date overDueTime) {
        this.overDueTime = overDueTime;
    }
}
