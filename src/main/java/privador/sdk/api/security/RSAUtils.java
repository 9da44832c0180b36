/*
 * Wraps the JDK RSA providers for key conversion, encryption and signing. Keys travel as Base64 or
 * hex text, decoded into X.509 (public) or PKCS#8 (private) specs. Encrypt and Decrypt make one
 * cipher call each, EncryptString and DecryptString wrap them in UTF-8 and Base64, and the
 * lowercase encrypt and decrypt split data into blocks and use hex text. Signatures use
 * SHA1WithRSA and are hex-encoded, with keys read from a PKCS12 keystore, an X.509 certificate
 * file or passed in. The file, sign, verify and block methods print any exception and return null
 * or false.
 */
package privador.sdk.api.security;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import privador.sdk.api.codec.Base64Utils;
import privador.sdk.api.codec.HexUtils;
import privador.sdk.api.key.RSAKeyPair;

/**
 * RSA工具类包括以下几项功能：
 * 1.生成密钥对（RSAKeyPair）
 * 2.密钥 转换成 字符串（String，符合Base64编码规范），或从字符串生成密钥。
 * 3.字符串【加密】【解密】。
 * 4.数字签名
 */
public class RSAUtils
{
    /**
     * Used for the KeyPairGenerator and for every KeyFactory lookup, so all key specs are parsed
     * as RSA.
     */
    private final static String Algorithm       = "RSA";                //密钥算法
    /**
     * ECB with PKCS#1 v1.5 padding, so each doFinal call handles one block and its plaintext must
     * fit the modulus size minus 11 bytes of padding.
     */
    private final static String AlgorithmMode   = "RSA/ECB/PKCS1Padding";   //加密算法
    /**
     * Shared by every sign and verify overload; the signer and the verifier must use the same
     * algorithm or verification returns false.
     */
    public static final String SIGN_ALGORITHMS = "SHA1WithRSA";
    /**
     * 117 = 128 - 11, the largest PKCS#1 v1.5 plaintext for a 1024-bit (128-byte) modulus, the
     * size generateKeyPair creates; larger keys still accept these chunks, a smaller key would
     * reject them.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    //证书文件路径（绝对路径）
    final static String KEYSTORE_FILE = "E:\\work\\merchant.p12"; //本地测试
    //证书文件密码
    final static String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER"; //本地测试

    /**
     * 生成公钥和私钥
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static RSAKeyPair generateKeyPair() throws NoSuchAlgorithmException,InvalidKeySpecException {
        /** 为RSA算法创建一个KeyPairGenerator对象 */
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(Algorithm);
        /** 以1024位密钥长度初始化这个KeyPairGenerator对象 */
        kpg.initialize(1024);
        /** 生成密匙对 */
        KeyPair kp = kpg.generateKeyPair();
        /** 得到公钥 */
        Key publicKey = (RSAPublicKey) kp.getPublic();
        /** 得到私钥 */
        Key privateKey = (RSAPrivateKey) kp.getPrivate();
        /** 由模数和指数重新生成密钥对象 */
        KeyFactory keyFactory = KeyFactory.getInstance(Algorithm);
        // The generated keys are rebuilt from their modulus and exponents through the KeyFactory,
        // so the returned objects come from the factory rather than the generator.
        RSAPublicKey re_publicKey2 = (RSAPublicKey) keyFactory.generatePublic(
                new RSAPublicKeySpec(((RSAPublicKey) publicKey).getModulus(),((RSAPublicKey) publicKey).getPublicExponent()));
        // The private key is rebuilt from modulus and private exponent only, so it carries no CRT
        // values (primes and their exponents), and its PKCS#8 encoding holds just these numbers.
        RSAPrivateKey re_privateKey2 = (RSAPrivateKey) keyFactory.generatePrivate(
                new RSAPrivateKeySpec(((RSAPublicKey) publicKey).getModulus(),((RSAPrivateKey) privateKey).getPrivateExponent()));

        // Both keys share the modulus taken from the public key.
        return new RSAKeyPair(re_publicKey2,re_privateKey2);
    }

    /**
     * 密钥 转换成 字符串（符合Base64编码规范，非原生）
     * @param key
     * @return
     */
    public static String keyToBase64String(Key key){
        // getEncoded gives X.509 SubjectPublicKeyInfo for a public key and PKCS#8 for a private
        // key, exactly the formats publicKeyFromBase64String and privateKeyFromBase64String parse
        // back.
        return Base64Utils.encodeBase64String(key.getEncoded());
    }

    /**
     * This overload and the next only narrow the parameter type; their output equals
     * keyToBase64String.
     */
    public static String publicKeyToBase64String(RSAPublicKey key){
        return RSAUtils.keyToBase64String(key);
    }

    public static String privateKeyToBase64String(RSAPrivateKey key){
        return RSAUtils.keyToBase64String(key);
    }

    /**
     * 公钥，从符合Base64编码规范的字符串，生成原生公钥。
     * @param publicKey_base64String
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static RSAPublicKey publicKeyFromBase64String(String publicKey_base64String) throws NoSuchAlgorithmException,InvalidKeySpecException{
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo, as keyToBase64String produces
        // for a public key; bare PKCS#1 key bytes make generatePublic throw
        // InvalidKeySpecException.
        byte[] keyBytes = Base64Utils.decodeBase64(publicKey_base64String);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSAUtils.Algorithm);
        return (RSAPublicKey)keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * 公钥，从十六进制字符串，生成原生公钥。
     * @param hexString
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static RSAPublicKey publicKeyFromHexString(String hexString) throws NoSuchAlgorithmException,InvalidKeySpecException{
        // Same parsing as the Base64 variant, but the X.509 bytes come from a hex string.
        byte[] keyBytes = HexUtils.decodeHex(hexString.toCharArray());
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSAUtils.Algorithm);
        return (RSAPublicKey)keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * 私钥，从符合Base64编码规范的字符串，生成原生私钥。
     * @param privateKey_base64String
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static RSAPrivateKey privateKeyFromBase64String(String privateKey_base64String) throws NoSuchAlgorithmException,InvalidKeySpecException{
        // Expects PKCS#8 bytes; a PEM body read by FormatUtil.getKeyFromPem fits only when the
        // file holds a PKCS#8 key, not a PKCS#1 one.
        byte[] keyBytes = Base64Utils.decodeBase64(privateKey_base64String);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSAUtils.Algorithm);
        return (RSAPrivateKey)keyFactory.generatePrivate(pkcs8KeySpec);
    }

    /**
     * 公钥加密
     * @param publicKey
     * @param bytes
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] Encrypt(RSAPublicKey publicKey,byte[] bytes) throws NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException,BadPaddingException,IllegalBlockSizeException{
        // A single doFinal call, so input is limited to the modulus size minus 11 bytes (117 for a
        // 1024-bit key); longer input throws IllegalBlockSizeException, while encrypt splits such
        // data into blocks.
        Cipher cipher_Encrypt = Cipher.getInstance(RSAUtils.AlgorithmMode);
        cipher_Encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
        // The result is one modulus-length block (128 bytes for a 1024-bit key), and the random
        // PKCS#1 padding makes it differ on each call for the same input.
        byte[] EncryptBytes = cipher_Encrypt.doFinal(bytes);
        return EncryptBytes;
    }

    /**
     * 私钥加密
     * @param privateKey
     * @param bytes
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] Encrypt(RSAPrivateKey privateKey,byte[] bytes) throws NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException,BadPaddingException,IllegalBlockSizeException{
        // With a private key the JDK pads with PKCS#1 block type 1, so the output is the same for
        // the same input and only Decrypt with the matching public key undoes it.
        Cipher cipher_Encrypt = Cipher.getInstance(RSAUtils.AlgorithmMode);
        cipher_Encrypt.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] EncryptBytes = cipher_Encrypt.doFinal(bytes);
        return EncryptBytes;
    }

    /**
     * 私钥解密
     * @param privateKey
     * @param bytes
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] Decrypt(RSAPrivateKey privateKey,byte[] bytes) throws NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException,BadPaddingException,IllegalBlockSizeException{
        // Input must be one ciphertext block made with the matching public key; a wrong key or
        // altered data throws BadPaddingException.
        Cipher cipher_Encrypt = Cipher.getInstance(RSAUtils.AlgorithmMode);
        cipher_Encrypt.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] EncryptBytes = cipher_Encrypt.doFinal(bytes);
        return EncryptBytes;
    }

    /**
     * 公钥解密
     * @param publicKey
     * @param bytes
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] Decrypt(RSAPublicKey publicKey,byte[] bytes) throws NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException,BadPaddingException,IllegalBlockSizeException{
        // Reverses Encrypt(RSAPrivateKey, ...) with the matching public key.
        Cipher cipher_Encrypt = Cipher.getInstance(RSAUtils.AlgorithmMode);
        cipher_Encrypt.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] EncryptBytes = cipher_Encrypt.doFinal(bytes);
        return EncryptBytes;
    }

    /**
     * 公钥加密字符串
     * @param publicKey
     * @param string
     * @return
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String EncryptString(RSAPublicKey publicKey,String string) throws UnsupportedEncodingException,InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException,BadPaddingException,IllegalBlockSizeException{
        // UTF-8 bytes, not characters, count toward the limit: with a 1024-bit key, 40 Chinese
        // characters at 3 bytes each give 120 bytes, more than 117, and Encrypt throws.
        byte[] bytes = string.getBytes("UTF-8");
        byte[] outbyte = RSAUtils.Encrypt(publicKey,bytes);
        // The Base64 ciphertext is the form DecryptString decodes.
        String base64string = Base64Utils.encodeBase64String(outbyte);
        return base64string;
    }

    /**
     * 公钥加密字符串
     * @param publicKey_base64String
     * @param string
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String EncryptString(String publicKey_base64String,String string) throws NoSuchAlgorithmException,InvalidKeySpecException,UnsupportedEncodingException,InvalidKeyException,NoSuchPaddingException,BadPaddingException,IllegalBlockSizeException{
        // The key is parsed again on every call; the RSAPublicKey overload skips this step.
        RSAPublicKey publicKey = RSAUtils.publicKeyFromBase64String(publicKey_base64String);
        return RSAUtils.EncryptString(publicKey, string);
    }

    /**
     * 私钥解密字符串
     * @param privateKey_base64String
     * @param string
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String DecryptString(String privateKey_base64String,String string) throws NoSuchAlgorithmException,InvalidKeySpecException,InvalidKeyException,UnsupportedEncodingException,NoSuchPaddingException,BadPaddingException,IllegalBlockSizeException{
        RSAPrivateKey privateKey = RSAUtils.privateKeyFromBase64String(privateKey_base64String);
        // The input must be Base64 of exactly one ciphertext block, as EncryptString produces; the
        // hex output of encrypt does not fit here.
        byte[] bytes = Base64Utils.decodeBase64(string);
        byte[] outbyte = RSAUtils.Decrypt(privateKey,bytes);
        string = new String(outbyte, "UTF-8");
        return string;
    }

    /**
     * 私钥解密字符串
     * @param privateKey
     * @param string
     * @return
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String DecryptString(RSAPrivateKey privateKey,String string) throws InvalidKeyException,UnsupportedEncodingException,NoSuchAlgorithmException,NoSuchPaddingException,BadPaddingException,IllegalBlockSizeException{
        // Same steps as the Base64-key overload, minus the key parsing.
        byte[] bytes = Base64Utils.decodeBase64(string);
        byte[] outbyte = RSAUtils.Decrypt(privateKey,bytes);
        return new String(outbyte, "UTF-8");
    }


    public static String sign(String aData, String charsetEncoding, String keystore, String strPWD) {
        try {
            // getPrivateKey returns null instead of throwing, so keystore errors show up as a null
            // result of the inner sign rather than in this catch.
            return sign(aData, charsetEncoding, getPrivateKey(keystore, strPWD));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * 从PKCS12证书文件读取私钥（取第一个别名），失败返回null
     * @param keyStoreLocation String
     * @param keyPwd String
     * @return PrivateKey
     */
    public static PrivateKey getPrivateKey(String keyStoreLocation,String keyPwd) {
        KeyStore ks = null;
        FileInputStream is = null;
        try {
            // 取得本地私有证书
            ks = KeyStore.getInstance("PKCS12");
            is = new FileInputStream(keyStoreLocation);
            // 加载证书到Keystore中
            ks.load(is, keyPwd.toCharArray());
            // Closed right after loading and set to null so the finally block does not close it a
            // second time.
            is.close();
            is = null;
            // Only the first alias the provider lists is used; other entries in the keystore are
            // ignored.
            Enumeration aliases = ks.aliases();
            String keyAlias = null;
            if (aliases.hasMoreElements()) {
                keyAlias = (String) aliases.nextElement();
            }

            // The keystore password also serves as the key password; an entry protected by a
            // different password makes getKey throw UnrecoverableKeyException, reported as null.
            PrivateKey prKey = (PrivateKey) ks.getKey(keyAlias, keyPwd
                    .toCharArray());
            return prKey;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after an exception, so null always means failure here.
        return null;
    }

    public static PublicKey getPublicKey(String keyPath){
        FileInputStream is = null;
        try {
            // 取得本地公有证书
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            is = new FileInputStream(keyPath);
            // Reads one X.509 certificate, DER or PEM encoded, and keeps only its public key.
            X509Certificate cret = (X509Certificate) cf.generateCertificate(is);

            PublicKey pk = cret.getPublicKey();
            return pk;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }


    public static String sign(String aData, String keystore, String strPWD) {
        // Text is encoded with the JVM default charset; for non-ASCII data the verifier must
        // encode with the same charset or the hashed bytes differ.
        return sign(aData, Charset.defaultCharset().name(), keystore, strPWD);
    }
    public static String sign(String aData, PrivateKey prKey) {
        return sign(aData, Charset.defaultCharset().name(), prKey);
    }

    public static String sign(String aData, String charsetEncoding,  PrivateKey prKey) {
        try {
            // SHA1WithRSA hashes the encoded bytes and signs the digest with the private key.
            Signature sign = Signature.getInstance(SIGN_ALGORITHMS);
            sign.initSign(prKey);
            sign.update(aData.getBytes(charsetEncoding));
            // A 1024-bit key gives a 128-byte signature, so the hex string holds 256 characters.
            return HexUtils.encodeHex(sign.sign());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }



    /**
     * 签名校验（从证书文件取公钥）
     * @param aData String
     * @param qianming String 十六进制签名
     * @param keyPath String 证书文件路径
     * @return boolean
     */
    public static boolean verify(String aData, String qianming, String keyPath ) {
        // Uses the default charset, which must match the charset used when signing.
        return verify(aData, Charset.defaultCharset().name(), qianming, keyPath);
    }
    public static boolean verify(String aData, String charsetEncoding, String qianming, String keyPath ) {
        try{

            //取得本地公有证书
            PublicKey pk = getPublicKey(keyPath);

            //生成公钥实例
            KeyFactory keyFactory = KeyFactory.getInstance(Algorithm);

            // The certificate key is re-encoded and parsed by an RSA KeyFactory, so a non-RSA key
            // fails here; when getPublicKey returned null, pk.getEncoded() throws and the method
            // returns false.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pk.getEncoded());
            PublicKey publicKey = keyFactory.generatePublic(keySpec);


            boolean ret = verify(aData, charsetEncoding, qianming, publicKey);
            return ret;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean verify(String aData, String qianming, PublicKey publicKey ) {
        return verify(aData, Charset.defaultCharset().name(), qianming, publicKey);
    }
    public static boolean verify(String aData, String charsetEncoding, String qianming, PublicKey publicKey ) {
        try {
            Signature sign = Signature.getInstance(SIGN_ALGORITHMS);
            sign.initVerify(publicKey);
            sign.update(aData.getBytes(charsetEncoding));

            // Decoding comes after update; any exception from it or from verify is caught, so a
            // malformed signature reads as false, the same as a mismatched one.
            byte[] signdata = HexUtils.decodeHex(qianming.toCharArray());
            return sign.verify(signdata);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 公钥加密
     * @param data
     * @param publicKey
     * @return
     */
    public static String encrypt( byte[] data,PublicKey publicKey) {
        ByteArrayOutputStream bout = null;
        try{
            Cipher cipher = Cipher.getInstance(AlgorithmMode);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            int inputLen = data.length;
            bout = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    // The last chunk takes the remainder; empty input makes no cipher call and
                    // encodes an empty array.
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }
                bout.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the chunk count, giving 0, 117, 234 and so on.
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] encryptedData = bout.toByteArray();
            return new String(HexUtils.encodeHex(encryptedData));
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if (bout != null) {
                try{
                    bout.close();
                }catch(IOException e){}
            }
        }

    }

    /**
     * 私钥解密
     * @param hex
     * @param privateKey
     * @return
     */
    public static byte[] decrypt(String hex,PrivateKey privateKey) {
        try{
            Cipher cipher = Cipher.getInstance(AlgorithmMode);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] data = HexUtils.decodeHex(hex.toCharArray());
            // The modulus size in bytes, rounded up: a 1024-bit modulus gives (1024 + 7) / 8 =
            // 128, so 768 hex characters decode to 384 bytes and form 3 blocks.
            int blockLen = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // 对数据分段解密
            for (int offSet = 0; offSet < data.length; offSet += blockLen) {
                // doFinal resets the cipher after each block, so one Cipher instance serves every
                // block; with matching keys this reverses encrypt.
                byte[] cache = cipher.doFinal(data, offSet, Math.min(blockLen, data.length - offSet));
                bout.write(cache, 0, cache.length);
            }
            // Returns raw bytes, unlike the hex string of encrypt; turning them into text is up to
            // the caller.
            return bout.toByteArray();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Loads the keystore named by the class constants, prints its first alias and whether it holds
     * a key, signs a sample query string with that key, and reads a certificate file.
     */
    public static void main(String[] args) throws Throwable {
        final String KS = KEYSTORE_FILE;
        final String KS_PWD = KEYSTORE_PASSWORD;

        KeyStore ks = null;
        FileInputStream is = null;
        //取得本地私有证书
        ks = KeyStore.getInstance("PKCS12");
        is = new FileInputStream(KS);
        char[] password = KS_PWD.toCharArray();
        //加载证书到Keystore中
        ks.load(is, password);
        is.close();
        is = null;

        //取得证书中的别名
        Enumeration aliasenum = ks.aliases();
        String keyAlias = null;
        if (aliasenum.hasMoreElements()) {
            keyAlias = (String) aliasenum.nextElement();
            System.out.println("alias=["+keyAlias+"]");
        }
        System.out.println("is key entry="+ks.isKeyEntry(keyAlias));

        String srcString = "mallOrderId=01170808183910640001&vmerchantId=MERCHANT_ID_PLACEHOLDER&transMoney=1";

        // Store and key share the same password, as in getPrivateKey.
        PrivateKey prKey = (PrivateKey)ks.getKey(keyAlias, password);
        String signString = RSAUtils.sign(srcString, prKey);


        // 取得本地公有证书
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        is = new FileInputStream("E:\\work\\merchant.cer");
        X509Certificate cret = (X509Certificate) cf.generateCertificate(is);
        is.close();

        String result = "2F5120DBBAC5F01EA69475CB6007789498C548EB9D69CCE70B0C7D504C5FBEB3110E96512DB744D4B147C470DB0324812E6AB8A6C90136F03720927A392BFB2A60EBAABBE6F028F2C56FE7723DE54E190D5AC1CACFCC90F9D0D6ACF36FBFB9A22F5ABE2DB81BB21C134C1F4B535858437434B2F5C07C5D47D56056E19F0FAFB4";
        byte[] bytes = HexUtils.decodeHex(result.toCharArray());
        // 字节顺序反转
        byte[] revertedBytes = new byte[bytes.length];
        // Byte i takes byte length - 1 - i, so [a, b, c] becomes [c, b, a].
        for (int i = 0; i < bytes.length; i++) {
            revertedBytes[i] = bytes[bytes.length - i - 1];
        }
        String revertedResult = HexUtils.encodeHex(revertedBytes);

    }

}
