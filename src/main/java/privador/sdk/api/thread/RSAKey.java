package privador.sdk.api.thread;

/**
 * RSA/3DES会话密钥
 */
public class RSAKey extends Key {
}
