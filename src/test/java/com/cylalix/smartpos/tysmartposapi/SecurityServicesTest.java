package com.cylalix.smartpos.tysmartposapi;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.SecureElement;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.tysecuritypin.SecurityKeyBoardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Secure element key services (HSM encryption, K21 PIN screen, DUKPT, RSA key slots) and the POS
 * service and PIN-pad callbacks, through ITYSmartPosApi on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityServicesTest {

    private Application app;
    private ITYSmartPosApi api;
    private PosServiceHost host;
    private SecureElement se;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = ITYSmartPosApi.get(app);
        host = PosServiceHost.get();
        se = host.secureElement();
        factoryKeys();
    }

    @Test
    public void hsmEncryptsUnderTheNamedKeyPair() {
        api.generateKeyPair("merchant", 1, 2048);
        byte[] plain = "order 20260102 amount 1000".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = api.encrypt(0, "merchant", plain);
        // the SDK hands back the status word after the 256-byte cryptogram
        assertEquals(258, cipher.length);
        assertArrayEquals(plain, api.decrypt(0, "merchant", Arrays.copyOf(cipher, 256)));
        assertEquals("6a88", hex(api.encrypt(0, "nobody", plain)).toLowerCase());
    }

    @Test
    public void k21ScreenCountsThePinKeys() {
        assertTrue(api.getSignNum().toString().contains("resCode=6985"));
        assertTrue(api.switchScreenControlToK21(new String[]{"00100020", "00300040"}, 60, 4, 6));
        se.pressK21Key('1');
        se.pressK21Key('2');
        assertTrue(api.getSignNum().toString().endsWith("resCode=8900, needLoop=1, signCount=2}"));
        se.pressK21Key(0x0D);
        assertTrue(api.getSignNum().toString().contains("resCode=8903"));
        se.pressK21Key('3');
        se.pressK21Key('4');
        se.pressK21Key(0x0D);
        assertTrue(api.getSignNum().toString().endsWith("resCode=9000, needLoop=0, signCount=4}"));
        assertTrue(api.releaseK21ScreenControl());
        assertFalse(api.switchScreenControlToK21(new String[]{"00100020"}, 60, 6, 4));
    }

    @Test
    public void dukptEncryptsUnderTheKeyOfEachKsn() {
        // ANSI X9.24 test values: BDK and initial KSN; PIN 1234 of account 4012345678909 (ISO format 0)
        assertEquals(0, api.dukptUpdateKey(0, 1, 1, wrap(TK, "0123456789ABCDEFFEDCBA9876543210"), "FFFF9876543210E00000"));
        assertEquals(0, api.dukptKsnIncrease(1));
        assertEquals("FFFF9876543210E00001", api.dukptGetKsn(1).getData().toUpperCase());
        byte[] pinBlock = bytes("041274EDCBA9876F");
        assertEquals("1B9C1845EB993A7A", api.dukptEncrypt(1, 0, pinBlock).getData().toUpperCase());
        assertEquals(0, api.dukptKsnIncrease(1));
        assertEquals("10A01C8D02C69107", api.dukptEncrypt(1, 0, pinBlock).getData().toUpperCase());
        assertNotEquals(0, api.dukptGetKsn(7).getStatusCode());
    }

    @Test
    public void rsaKeySlotsEncryptDecryptSignAndVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        assertEquals(0, api.saveRSAKey(0, pair.getPublic().getEncoded()));
        assertEquals(0, api.saveRSAKey(1, pair.getPrivate().getEncoded()));
        byte[] data = "6222021234567890123".getBytes(StandardCharsets.US_ASCII);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(data, rsa.doFinal(bytes(api.encryptDataRSA(data).getData())));
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        assertEquals(hex(data), api.decryptDataRSA(rsa.doFinal(data)).getData().toUpperCase());
        byte[] signature = bytes(api.signRSA(data).getData());
        Signature check = Signature.getInstance("NONEwithRSA");
        check.initVerify(pair.getPublic());
        check.update(MessageDigest.getInstance("SHA-256").digest(data));
        assertTrue(check.verify(signature));
        assertEquals(0, api.verifyRSASignature(data, signature));
        assertEquals(0, api.clearRSAKeys());
        assertNotEquals(0, api.encryptDataRSA(data).getStatusCode());
    }

    @Test
    public void ccidAndKeyboardListenersAreCalledBack() throws Exception {
        api.setCcidListener((cmd, desMark, data) -> new byte[]{cmd, desMark, (byte) data.length});
        assertArrayEquals(new byte[]{0x6F, 0x01, 3}, host.ccid((byte) 0x6F, (byte) 0x01, bytes("0A0B0C")));
        final List<Integer> keys = new ArrayList<>();
        final CountDownLatch pressed = new CountDownLatch(2);
        api.setKeyboardListener(code -> {
            keys.add(code);
            pressed.countDown();
        });
        host.pressKey(0x35);
        host.pressKey(0x1B);
        assertTrue(pressed.await(5, TimeUnit.SECONDS));
        assertTrue(keys.containsAll(Arrays.asList(0x35, 0x1B)));
    }

    @Test
    public void cancelPinPadClosesTheRunningEntry() {
        final List<PinPadResult> results = new ArrayList<>();
        PinPadConfig config = PinPadConfig.create();
        config.setCardNum(PAN);
        api.startPinPad(config, new PinPadResultListener() {
            @Override
            public void onKeyDown(int count) {
            }

            @Override
            public void onGetPinPadResult(PinPadResult result) {
                results.add(result);
            }
        });
        SecurityKeyBoardService.start(app);
        api.cancelPinPad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0).getResultCode());
        // no entry runs any more: a second cancel reaches nothing
        api.cancelPinPad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }
}
