package com.cylalix.smartpos.service;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test fixture: the keys of a test terminal (transfer key injected at the factory, main key and
 * work keys as a host would send them), the test cards, and 3DES for expected values.
 */
public final class P30Fixture {

    public static final String TK = "0123456789ABCDEFFEDCBA9876543210";
    public static final String TMK = "11111111111111112222222222222222";
    public static final String PIK = "33333333333333334444444444444444";
    public static final String TDK = "55555555555555556666666666666666";
    public static final String MAK = "77777777777777778888888888888888";
    public static final String PAN = "6222021234567890123";
    public static final String AID = "A000000333010101";
    /**
     * AID parameter as the host sends it (TLV with 9F06)
     */
    public static final String AID_PARAM = "9F0608" + AID + "DF0101009F08020020";

    private P30Fixture() {
    }

    public static EmvCard card() {
        return new EmvCard(AID, "UnionPay Debit", PAN, "301231", "01", "ZHANG/SAN", "0F1E2D3C4B5A69788796A5B4C3D2E1F0");
    }

    public static String hex(byte[] b) {
        return SecureElement.hexString(b).toUpperCase();
    }

    public static byte[] bytes(String hex) {
        return SecureElement.hexBytes(hex);
    }

    public static byte[] des3(String keyHex, byte[] data, boolean encrypt) {
        try {
            byte[] k = bytes(keyHex);
            byte[] k24 = Arrays.copyOf(k, 24);
            System.arraycopy(k, 0, k24, 16, 8);
            if (k.length == 8) {
                System.arraycopy(k, 0, k24, 8, 8);
            }
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Key under the protecting key (DES for 8-byte keys, else 3DES), hex
     */
    public static String wrap(String protecting, String key) {
        return hex(des3(protecting, bytes(key), true));
    }

    /**
     * Check value: first 4 bytes of the key encrypting zeros, hex
     */
    public static String kcv(String key) {
        return hex(Arrays.copyOf(des3(key, new byte[8], true), 4));
    }

    /**
     * A fresh terminal: the factory transfer key of group 0
     */
    public static void factoryKeys() {
        PosServiceHost.get().secureElement().injectTransferKey(0, TK);
    }
}
