package privador.sdk.api.security;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * BouncyCastle EC 密钥工具
 */
public class BCECUtil {

    /** 直接使用 BouncyCastle 实例，不注册到系统（Android 自带的 "BC" 名称已被占用） */
    static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * X.509 SubjectPublicKeyInfo 编码 转 EC 公钥
     */
    public static BCECPublicKey convertX509ToECPublicKey(byte[] x509Bytes) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("EC", PROVIDER);
        return (BCECPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(x509Bytes));
    }
}
