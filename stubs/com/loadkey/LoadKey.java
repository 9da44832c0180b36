/*
 * Stand-in for the acquirer's key-loading library (com.loadkey.LoadKey) used for the SAND
 * channels: the main key arrives encrypted under a transfer key bound to the terminal, the last
 * 16 characters of its serial number taken as a 16-byte key. The library loads that transfer key
 * into the key group and then the main key through the secure element, which checks the check
 * value.
 */
package com.loadkey;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;

import java.nio.charset.StandardCharsets;

public class LoadKey {

    /**
     * @param sn16  last 16 characters of the serial number
     * @param key   main key ciphertext, hex text
     * @param kcv   check value, hex text
     * @param index key group
     * @return 0 when loaded, otherwise the secure element's status
     */
    public static int loadMainKey(ITYSmartPosApi api, byte[] sn16, byte[] key, byte[] kcv, int index) {
        if (sn16 == null || sn16.length != 16 || key == null || kcv == null) {
            return 2;
        }
        StringBuilder tk = new StringBuilder();
        for (byte b : sn16) {
            tk.append(String.format("%02X", b & 0xFF));
        }
        int ret = api.updateTransKey(index, tk.toString());
        if (ret != 0) {
            return ret;
        }
        return api.updateMainKey(index, index, new String(key, StandardCharsets.US_ASCII), new String(kcv, StandardCharsets.US_ASCII));
    }
}
