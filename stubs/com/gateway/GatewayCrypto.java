/*
 * Stand-in for the business/trade gateway (server side): the crypto the gateway applies to the
 * message envelope (SM2/SM3/SM4 and RSA/3DES, SHA1withRSA, gzip, Base64, MD5). Written from the
 * client's packers in privador.sdk.api; uses only the JDK and bcprov, so the server runs without
 * Android classes.
 */
package com.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;

/** Envelope crypto of the gateway. GM = SM2 key transport + SM2 signature + SM4/ECB/PKCS7; otherwise RSA-PKCS1 + SHA1withRSA + DESede/ECB/PKCS5. */
final class GatewayCrypto {

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private GatewayCrypto() {
    }

    static KeyPair newKeyPair(boolean gm) throws Exception {
        if (gm) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
            kpg.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            return kpg.generateKeyPair();
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024, RANDOM);
        return kpg.generateKeyPair();
    }

    /** A client public key from its Base64 X.509 SubjectPublicKeyInfo; GM keys must lie on the SM2 curve. */
    static PublicKey publicKey(boolean gm, String base64) throws Exception {
        byte[] der = b64decode(base64);
        if (gm) {
            PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(der));
            if (!((ECPublicKey) key).getParameters().getCurve().equals(
                    org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1").getCurve())) {
                throw new IllegalArgumentException("not an SM2 key");
            }
            return key;
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    static byte[] sign(boolean gm, PrivateKey key, byte[] data) throws Exception {
        if (gm) {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithRandom(params((ECPrivateKey) key), RANDOM));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        }
        Signature s = Signature.getInstance("SHA1WithRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static boolean verify(boolean gm, PublicKey key, byte[] data, byte[] sig) {
        try {
            if (gm) {
                SM2Signer signer = new SM2Signer();
                signer.init(false, params((ECPublicKey) key));
                signer.update(data, 0, data.length);
                return signer.verifySignature(sig);
            }
            Signature s = Signature.getInstance("SHA1WithRSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** Encrypts the session key to a public key (SM2 C1C3C2, or RSA/ECB/PKCS1Padding). */
    static byte[] wrapKey(boolean gm, PublicKey key, byte[] sessionKey) throws Exception {
        if (gm) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(params((ECPublicKey) key), RANDOM));
            return engine.processBlock(sessionKey, 0, sessionKey.length);
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(sessionKey);
    }

    static byte[] unwrapKey(boolean gm, PrivateKey key, byte[] wrapped) throws Exception {
        if (gm) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, params((ECPrivateKey) key));
            return engine.processBlock(wrapped, 0, wrapped.length);
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(wrapped);
    }

    /** A session key of ASCII digits, as the client makes them: 16 for SM4, 24 for 3DES. */
    static byte[] newSessionKey(boolean gm) {
        int len = gm ? 16 : 24;
        byte[] key = new byte[len];
        for (int i = 0; i < len; i++) {
            key[i] = (byte) ('0' + RANDOM.nextInt(10));
        }
        return key;
    }

    static byte[] cipher(boolean gm, boolean encrypt, byte[] key, byte[] data) throws Exception {
        if (gm) {
            if (key.length != 16) {
                throw new IllegalArgumentException("SM4 key length " + key.length);
            }
            PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
            c.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[c.getOutputSize(data.length)];
            int n = c.processBytes(data, 0, data.length, out, 0);
            n += c.doFinal(out, n);
            byte[] ret = new byte[n];
            System.arraycopy(out, 0, ret, 0, n);
            return ret;
        }
        if (key.length != 24) {
            throw new IllegalArgumentException("3DES key length " + key.length);
        }
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return c.doFinal(data);
    }

    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(data);
        }
        return bos.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = gis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Lenient: line breaks and other non-alphabet characters are skipped. */
    static byte[] b64decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** Base64(SM3(UTF-8 text)): how the app signs its login token (USER_SIGN). */
    static String sm3Base64(String text) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        SM3Digest d = new SM3Digest();
        d.update(in, 0, in.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return b64(out);
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The signed text of a message body: the top-level string fields, then the fields of its
     * "Params" object, each group sorted by key, as k=v joined by '&'. Values that are not strings,
     * or strings wrapped in {} or [], are left out.
     */
    static String signText(Map<String, Object> body, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        appendGroup(sb, body);
        appendGroup(sb, params);
        return sb.length() > 0 ? sb.substring(1) : "";
    }

    private static void appendGroup(StringBuilder sb, Map<String, Object> map) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!(e.getValue() instanceof String)) {
                continue;
            }
            String v = (String) e.getValue();
            if ((v.startsWith("{") && v.endsWith("}")) || (v.startsWith("[") && v.endsWith("]"))) {
                continue;
            }
            sorted.put(e.getKey(), v);
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
    }

    private static ECDomainParameters domain(ECParameterSpec spec) {
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }

    private static ECPublicKeyParameters params(ECPublicKey key) {
        return new ECPublicKeyParameters(key.getQ(), domain(key.getParameters()));
    }

    private static ECPrivateKeyParameters params(ECPrivateKey key) {
        return new ECPrivateKeyParameters(key.getD(), domain(key.getParameters()));
    }
}
