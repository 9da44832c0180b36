/*
 * Checks keys, MAC, data encryption, PIN entry, card reading, EMV and certificate injection
 * through ITYSmartPosApi against the secure element that PosServiceHost shares. setUp removes any
 * inserted card, calls factoryKeys, then loads a main key and three work keys, so each test starts
 * from the same key state. The MAC, encryption and PIN tests recompute the expected value locally
 * with the fixture's des3 and hex helpers and compare it with the API's hex output. Card tests
 * swipe or insert a card into the shared secure element before calling readCard or emvProcess. The
 * cancel test reads on a second thread and polls the channel state before it cancels.
 */
package com.cylalix.smartpos.tysmartposapi;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.smartpos.emv.trade.DefaultListener;
import com.cylalix.smartpos.service.EmvCard;
import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.SecureElement;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.tysecuritypin.SecurityKeyBoardService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keys, MAC, encryption, PIN, card reading, EMV and certificates through ITYSmartPosApi on the
 * secure element stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardKeyJobsTest {

    /**
     * Gives the certificate test a fresh directory for its certificate file, removed after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ITYSmartPosApi api;
    /**
     * Tests put cards into this shared object and read state back from it, such as the stored
     * certificate or whether a channel is open.
     */
    private SecureElement se;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = ITYSmartPosApi.get(app);
        se = PosServiceHost.get().secureElement();
        // A card left from an earlier test would otherwise answer readCard, powerOn or the EMV
        // flow here.
        se.removeCards();
        factoryKeys();
        // The main key must load first: each work key below is passed through wrap with TMK, and
        // every load must return 0 with the check value of its clear key.
        assertEquals(0, api.updateMainKey(wrap(TK, TMK), kcv(TMK)));
        // Slot 1 holds TDK, which the encryption and chip tests decrypt with.
        assertEquals(0, api.updateWorkKey(1, wrap(TMK, TDK), kcv(TDK)));
        // Slot 2 holds PIK, under which the PIN test encrypts its expected PIN block.
        assertEquals(0, api.updateWorkKey(2, wrap(TMK, PIK), kcv(PIK)));
        // Slot 0 holds MAK; the MAC test passes 0 to calculateMac and computes its expected value
        // with MAK.
        assertEquals(0, api.updateWorkKey(0, wrap(TMK, MAK), kcv(MAK)));
    }

    @Test
    public void keyLoadChecksTheCheckValue() {
        // A check value that does not match the key is refused, even though the wrapped key is the
        // same one setUp loads.
        assertNotEquals(0, api.updateMainKey(wrap(TK, TMK), "00000000"));
        // PIK is paired with TDK's check value, so the mismatch must give a non-zero status.
        assertNotEquals(0, api.updateWorkKey(2, wrap(TMK, PIK), kcv(TDK)));
    }

    @Test
    public void macAndDataEncryptionUseTheLoadedKeys() {
        // 40 ASCII bytes, exactly five 8-byte blocks.
        byte[] msg = "0200702406C020C09A1116622202123456789012".getBytes(StandardCharsets.US_ASCII);
        OperationResult mac = api.calculateMac(msg, 0);
        assertEquals(0, mac.getStatusCode());
        // UnionPay ECB MAC: XOR of the blocks, as upper-case hex; E(first half) XOR second half, E again
        byte[] d = Arrays.copyOf(msg, (msg.length + 7) / 8 * 8);
        byte[] x = new byte[8];
        // Byte i folds into x[i % 8], so x ends as the XOR of all the blocks.
        for (int i = 0; i < d.length; i++) {
            x[i % 8] ^= d[i];
        }
        // h is the 16 ASCII hex characters of x; its first 8 are encrypted under MAK and the
        // result is XORed with its last 8.
        byte[] h = hex(x).getBytes(StandardCharsets.US_ASCII);
        byte[] e = des3(MAK, Arrays.copyOf(h, 8), true);
        for (int i = 0; i < 8; i++) {
            e[i] ^= h[8 + i];
        }
        // The second encryption is turned into 16 ASCII hex characters, the first 8 are kept, and
        // those are hexed again because getData returns hex, giving 16 hex digits.
        String expected = hex(Arrays.copyOf(hex(des3(MAK, e, true)).getBytes(StandardCharsets.US_ASCII), 8));
        // Upper-cased, since the API may answer in lower-case hex.
        assertEquals(expected, mac.getData().toUpperCase());

        // 40 hex digits give 20 bytes, which do not fill whole 8-byte blocks.
        byte[] track = bytes("6222021234567890123D30122200000000000000");
        OperationResult enc = api.encryptData(2, track, 0);
        assertEquals(0, enc.getStatusCode());
        // Decrypting with TDK proves that key 1, loaded in setUp, did the encryption.
        byte[] plain = des3(TDK, bytes(enc.getData()), false);
        // padded with 80 00 .. to whole blocks
        assertArrayEquals(track, Arrays.copyOf(plain, 20));
        // Byte 20 is the 0x80 marker that starts the padding; the zero bytes after it are not
        // checked.
        assertEquals((byte) 0x80, plain[20]);
    }

    @Test
    public void pinEntryGivesTheIso0PinBlockUnderThePinKey() {
        // Collects each result; exactly one is expected.
        final List<PinPadResult> results = new ArrayList<>();
        PinPadConfig config = PinPadConfig.create();
        config.setCardNum(PAN);
        config.setMinLen(6);
        config.setMaxLen(6);
        // startPinPad starts the keyboard service instead of returning a PIN, so the test takes
        // the started intent from Robolectric's shadow.
        api.startPinPad(config, new PinPadResultListener() {
            @Override
            public void onKeyDown(int count) {
            }

            @Override
            public void onGetPinPadResult(PinPadResult result) {
                results.add(result);
            }
        });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SecurityKeyBoardService.ACTION, started.getAction());
        // Enters "123456" for that intent; six digits fit the min and max length of 6 set above.
        assertTrue(SecurityKeyBoardService.enterPin(app, started, "123456"));
        // The result reaches the listener through the main looper, so results stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getResultCode());
        // ISO format 0 PIN field: "06" for the length, the six digits, then F nibbles to fill 16.
        byte[] field = bytes("06123456FFFFFFFF");
        // PAN field: four zero nibbles and then the 12 PAN digits that the test hard-codes.
        byte[] pan = bytes("0000" + "123456789012");
        for (int i = 0; i < 8; i++) {
            field[i] ^= pan[i];
        }
        // The expected block is the XOR of the two fields encrypted under PIK, compared as
        // upper-case hex.
        assertEquals(hex(des3(PIK, field, true)), results.get(0).getPinBlock().toUpperCase());
    }

    @Test
    public void magneticCardIsRead() {
        // Swipes track 2, with the expiry 3012 right after the separator, and a track 3.
        se.swipe(PAN + "=30122201234500000", "996222021234567890123=1561560000000000003012000000000000=000000000000=000000000000=0");
        api.setReadCardConfig(true, true, true);
        // The last byte is the wait; 5 is enough because the card is already swiped.
        CardInfo info = api.readCard("1000", "20260102030405", (byte) 0, (byte) 5, null);
        // "00" means success and card type "01" is the magnetic card.
        assertEquals("00", info.getResponseStatus());
        assertEquals("01", info.getCardType());
        assertEquals(PAN, info.getCardNo());
        assertEquals("3012", info.getCardValidThru());
        // The track starts with the PAN, then the separator shown as hex 'd', then the expiry, so
        // at least its start comes back readable.
        assertTrue(info.getEncTrack2().startsWith(PAN.toLowerCase() + "d3012"));
    }

    @Test
    public void chipCardIsReadThroughTheEmvFlow() {
        // Clearing first leaves AID_PARAM as the only application the kernel can select.
        assertTrue(api.clearAID());
        assertTrue(api.updateAID(bytes(AID_PARAM)));
        EmvCard card = card();
        se.insert(card);
        api.setReadCardConfig(true, true, true);
        // Card type "02" marks the chip read that goes through the EMV flow.
        CardInfo info = api.readCard("1000", "20260102030405", (byte) 0, (byte) 5, null);
        assertEquals("00", info.getResponseStatus());
        assertEquals("02", info.getCardType());
        assertEquals(PAN, info.getCardNo());
        assertEquals("3012", info.getCardValidThru());
        assertEquals("01", info.getCardSequence());
        // field 55 carries the card's ARQC; track 2 comes encrypted under the data key
        assertTrue(info.getIcData55().toUpperCase().contains("9F2608" + hex(card.getLastAc())));
        // Unlike the swipe, this track decrypts under TDK to the PAN, separator D and expiry.
        assertTrue(hex(des3(TDK, bytes(info.getEncTrack2()), false)).startsWith(PAN + "D3012"));
        // An ATC of 1 shows the card generated a cryptogram once.
        assertEquals(1, card.getAtc());
    }

    @Test
    public void emvTransactionGoesOnlineAndCompletesWithTheHostAnswer() throws Exception {
        assertTrue(api.clearAID());
        assertTrue(api.updateAID(bytes(AID_PARAM)));
        EmvCard card = card();
        se.insert(card);
        // The test expects 16 when only the contact flag is set and a card is inserted.
        assertEquals(16, api.startSearchCard(false, true, false, 5));
        EMVTransData data = new EMVTransData();
        data.setAmount(1000);
        data.setTransType((byte) 0);
        data.setTransDate("20260102");
        data.setTransTime("030405");
        // Forcing online makes the kernel call onRequestOnline and wait for the host answer.
        data.setForceOnline(true);
        final CountDownLatch online = new CountDownLatch(1);
        // -99 stays if onTransResult is never called, so the later check for 0 fails.
        final int[] result = {-99};
        api.emvProcess(data, new DefaultListener() {
            @Override
            public void onRequestOnline() {
                online.countDown();
            }

            @Override
            public void onTransResult(int r) {
                result[0] = r;
            }
        });
        // emvProcess runs on another thread; this waits up to 5 seconds for the online request.
        assertTrue(online.await(5, TimeUnit.SECONDS));
        // The kernel's 9F26 equals the cryptogram the card generated.
        assertEquals(hex(card.getLastAc()), hex(api.getTlvValue(0x9F26)));
        // the host approves: the second GENERATE AC asks for a TC, and the result is 0 (success)
        assertEquals(0, api.tradeResponse("00", "910A11223344556677883030"));
        assertEquals(0, result[0]);
        // 0x40 in 9F27 is the cryptogram information value for a TC.
        assertEquals(0x40, api.getTlvValue(0x9F27)[0]);
    }

    @Test
    public void readCardTimesOutAndCancels() throws Exception {
        api.setReadCardConfig(true, true, true);
        // With a wait of 1 and no card, the status is "01".
        assertEquals("01", api.readCard("1000", "20260102030405", (byte) 0, (byte) 1, null).getResponseStatus());
        final CardInfo[] result = new CardInfo[1];
        // A wait of 30 keeps this read blocked until it is cancelled; the array lets the lambda
        // hand its result back.
        Thread reader = new Thread(() -> result[0] = api.readCard("1000", "20260102030405", (byte) 0, (byte) 30, null));
        reader.start();
        // the reader is waiting once its channels are open
        for (int i = 0; i < 500 && !se.isChannelOpen(1); i++) {
            Thread.sleep(10);
        }
        // The extra 100 ms lets the reader reach its wait before the cancel.
        Thread.sleep(100);
        assertTrue(api.cancelReadCard());
        reader.join(5000);
        // If the thread is still running after 5 s, result[0] is null and this line throws; "02"
        // is the cancelled status.
        assertEquals("02", result[0].getResponseStatus());
    }

    @Test
    public void certificateIsInjectedWithTheChallengeAnswer() throws Exception {
        // 32 hex digits, a 16-byte key.
        String certKey = "00112233445566778899AABBCCDDEEFF";
        assertTrue(api.updateCertificateKey(certKey));
        // The challenge; the answer passed to injectCertificate is this value encrypted under
        // certKey.
        String random = api.getCertificateRandom();
        File cert = tmp.newFile("acquirer.crt");
        // A 600-byte body of 0x30 bytes, written to the file and compared after injection.
        byte[] body = new byte[600];
        Arrays.fill(body, (byte) 0x30);
        Files.write(cert.toPath(), body);
        assertTrue(api.injectCertificate(3, cert.getPath(), hex(des3(certKey, bytes(random), true))));
        // Slot 3 holds exactly the file's bytes.
        assertArrayEquals(body, se.certificate(3));
        // A new random replaces the last one, so a wrong answer must be refused and slot 4 stays
        // empty.
        api.getCertificateRandom();
        assertTrue(!api.injectCertificate(4, cert.getPath(), "0000000000000000"));
        assertNull(se.certificate(4));
    }
}
