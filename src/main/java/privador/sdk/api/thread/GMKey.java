package privador.sdk.api.thread;

/**
 * 国密(SM2/SM4)会话密钥
 */
public class GMKey extends Key {
}
