/*
 * Stand-in for a PSAM (secure access module) sitting in one of the P30's PSAM slots: it answers
 * SELECT of its master file 3F00 (anything else 6A82), GET CHALLENGE (00 84: Le random bytes) and
 * the PBOC SAM DES command 80 FA (3DES ECB of the data under the SAM's key, whole 8-byte blocks);
 * other instructions 6D00.
 */
package com.cylalix.smartpos.service;

import java.security.SecureRandom;
import java.util.Arrays;

public class PsamCard {

    private final byte[] key;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param keyHex the SAM's 16-byte DES key (hex)
     */
    public PsamCard(String keyHex) {
        this.key = SecureElement.hexBytes(keyHex);
    }

    synchronized byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return SecureElement.sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            return Arrays.equals(data, new byte[]{0x3F, 0x00}) ? SecureElement.sw(0x9000) : SecureElement.sw(0x6A82);
        }
        if (cla == 0x00 && ins == 0x84) {
            byte[] r = new byte[apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 8];
            random.nextBytes(r);
            return SecureElement.ok(r);
        }
        if (cla == 0x80 && ins == 0xFA) {
            if (data.length == 0 || data.length % 8 != 0) {
                return SecureElement.sw(0x6700);
            }
            return SecureElement.ok(SecureElement.des(key, data, true));
        }
        return SecureElement.sw(0x6D00);
    }
}
