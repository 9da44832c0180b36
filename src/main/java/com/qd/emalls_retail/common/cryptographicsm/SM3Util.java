/*
 * Computes the SM3 digest of a whole byte array with Bouncy Castle and returns the 32-byte result.
 */
package com.qd.emalls_retail.common.cryptographicsm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * 国密SM3摘要
 */
public class SM3Util {

    public static byte[] hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
