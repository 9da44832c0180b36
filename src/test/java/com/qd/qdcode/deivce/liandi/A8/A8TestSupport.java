/*
 * Shared helpers for the device-block tests in this package. They get the device, sign it in with
 * fixed keys, and compute expected values with DES in the test itself. signIn loads the master
 * key, then sends the three work keys encrypted under it, each with its check value. Both
 * listeners must report within their calls, since the result slot is read right after each one.
 * await pumps the main looper between checks so tasks posted from worker threads run.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.os.Looper;

import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnSignInListener;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the A8 tests: the device block, its keys, DES for expected values. */
final class A8TestSupport {
    /**
     * 32 hex digits, so 16 bytes, which des treats as a double-length triple-DES key.
     */
    static final String TMK = "11111111111111112222222222222222";
    static final byte[] PIK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] TDK = hex("00112233445566778899AABBCCDDEEFF");
    /**
     * MAK is 8 bytes, so cipher encrypts it as a single block.
     */
    static final byte[] MAK = hex("1A2B3C4D5E6F7081");

    private A8TestSupport() {
    }

    static IDeviceBlock device() {
        LandiA8Impl device = LandiA8Impl.getInstance();
        // init is called with the Robolectric application on every call to device().
        device.init(RuntimeEnvironment.getApplication());
        return device;
    }

    /** Loads the master key, then signs in with the work keys as the host would send them. */
    static void signIn(IDeviceBlock device) {
        // One slot shared by both listeners; each step's result is asserted before the next step
        // overwrites it.
        final String[] result = new String[1];
        device.loadMainKey("0170", TMK, new OnMainKeyLoadListener() {
            @Override
            public void OnSuccess() {
                result[0] = "ok";
            }

            @Override
            public void OnError(String msg) {
                result[0] = msg;
            }
        });
        // If the listener had not yet been called, result[0] would still be null here and the
        // assertion would fail.
        assertEquals("ok", result[0]);
        // Sixteen zero hex digits follow the encrypted MAK as the shown code sends it; all three
        // check values come from the plain keys.
        device.loadKey("0170", cipher(PIK), cipher(TDK), cipher(MAK) + "0000000000000000",
                kcv(PIK), kcv(TDK), kcv(MAK), new OnSignInListener() {
                    @Override
                    public void onSuccess() {
                        result[0] = "signed in";
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        result[0] = errorMsg;
                    }
                });
        assertEquals("signed in", result[0]);
    }

    /** A work key as the host delivers it: encrypted under the master key. */
    static String cipher(byte[] key) {
        // Encrypts the key under TMK. The 16-byte keys go through DESede ECB as two 8-byte blocks,
        // giving 32 hex digits, and MAK as one block gives 16.
        return hexOf(des(hex(TMK), key, true));
    }

    static String kcv(byte[] key) {
        // Encrypts one block of eight zero bytes under the key and keeps the first 8 hex digits,
        // that is 4 bytes.
        return hexOf(des(key, new byte[8], true)).substring(0, 8);
    }

    /** Runs main-looper tasks until the condition holds (worker threads post back to it). */
    static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, roughly 5 seconds plus idle time, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so tasks posted back to the main thread count
            // in the same round.
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher c;
            // An 8-byte key uses single DES; any other length is treated as a 16-byte
            // double-length key.
            if (key.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                // Expands K1K2 to K1K2K1: bytes 0-15 are copied, then bytes 0-7 again at offset
                // 16, giving the 24 bytes DESede needs.
                byte[] k3 = new byte[24];
                System.arraycopy(key, 0, k3, 0, 16);
                System.arraycopy(key, 0, k3, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k3, "DESede"));
            }
            // With NoPadding, data must be a multiple of 8 bytes or doFinal throws; any failure is
            // rethrown unchecked.
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        // Two hex digits make one byte, and a trailing odd digit is ignored; "1A2B" gives {0x1A,
        // 0x2B}.
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // The cast keeps the low 8 bits, so "FE" parses to 254 and becomes the byte -2.
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Byte arguments print as two uppercase digits, with negatives shown unsigned, so -2
            // becomes "FE", matching what hex reads.
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
