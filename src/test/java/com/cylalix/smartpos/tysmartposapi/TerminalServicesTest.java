/*
 * These tests drive ITYSmartPosApi, obtained from the Robolectric application, against
 * PosServiceHost and its SecureElement. Before each test, setUp calls factoryKeys so every test
 * starts from the same point. A typical test calls the API, acts on the host side (K21 key
 * presses, CCID calls, key events, camera frames or installed packages), then reads the outcome
 * back through the API, a listener or host state. Tests whose results come back through the main
 * Looper idle it before asserting. The private helpers render barcodes to bitmaps, read zip
 * entries and write one-entry zip files.
 */
package com.cylalix.smartpos.tysmartposapi;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.cylalix.smartpos.appstore.AppStore;
import com.cylalix.smartpos.applogservice.AppLogService;
import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.SecureElement;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadConfig;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResult;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.logcat.LogcatFilter;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResult;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerConfig;
import com.cylalix.smartpos.tycodescan.ScanActivity;
import com.cylalix.tysecuritypin.SecurityKeyBoardService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * Secure element key services (HSM encryption, K21 PIN screen, DUKPT, RSA key slots), the POS
 * service and PIN-pad callbacks, and the terminal's scan app, log service, app store and recovery,
 * through ITYSmartPosApi on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalServicesTest {

    /**
     * Each test gets a fresh folder, removed afterwards. The zip helper creates its archives here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ITYSmartPosApi api;
    private PosServiceHost host;
    private SecureElement se;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fetched anew in each setUp, so no test holds on to a previous test's API or host object.
        api = ITYSmartPosApi.get(app);
        host = PosServiceHost.get();
        se = host.secureElement();
        // Statically imported from P30Fixture, together with TK, PAN, hex, bytes and wrap.
        factoryKeys();
    }

    @Test
    public void hsmEncryptsUnderTheNamedKeyPair() {
        api.generateKeyPair("merchant", 1, 2048);
        byte[] plain = "order 20260102 amount 1000".getBytes(StandardCharsets.US_ASCII);
        // The 2048-bit key gives a 256-byte cryptogram, the same as its modulus length.
        byte[] cipher = api.encrypt(0, "merchant", plain);
        // the SDK hands back the status word after the 256-byte cryptogram
        assertEquals(258, cipher.length);
        // Only the first 256 bytes go back to decrypt, so the two trailing status bytes are cut
        // off first.
        assertArrayEquals(plain, api.decrypt(0, "merchant", Arrays.copyOf(cipher, 256)));
        // For a key name that was never generated, only the two status bytes come back. They are
        // lowercased because the assertion does not depend on the letter case the hex helper uses.
        assertEquals("6a88", hex(api.encrypt(0, "nobody", plain)).toLowerCase());
    }

    @Test
    public void k21ScreenCountsThePinKeys() {
        // Before control is switched to the K21 screen, getSignNum reports 6985.
        assertTrue(api.getSignNum().toString().contains("resCode=6985"));
        // The final call passes the two trailing numbers reversed, 6 then 4, and that switch
        // returns false.
        assertTrue(api.switchScreenControlToK21(new String[]{"00100020", "00300040"}, 60, 4, 6));
        se.pressK21Key('1');
        se.pressK21Key('2');
        // After two digits, the status is 8900 with needLoop=1, meaning entry goes on.
        assertTrue(api.getSignNum().toString().endsWith("resCode=8900, needLoop=1, signCount=2}"));
        se.pressK21Key(0x0D);
        // Pressing 0x0D after only two digits gives 8903. The digits already entered are kept,
        // because the count later reaches 4 and not 2.
        assertTrue(api.getSignNum().toString().contains("resCode=8903"));
        se.pressK21Key('3');
        se.pressK21Key('4');
        se.pressK21Key(0x0D);
        // With four digits and 0x0D, entry ends: 9000, needLoop=0, signCount=4.
        assertTrue(api.getSignNum().toString().endsWith("resCode=9000, needLoop=0, signCount=4}"));
        assertTrue(api.releaseK21ScreenControl());
        assertFalse(api.switchScreenControlToK21(new String[]{"00100020"}, 60, 6, 4));
    }

    @Test
    public void dukptEncryptsUnderTheKeyOfEachKsn() {
        // ANSI X9.24 test values: BDK and initial KSN; PIN 1234 of account 4012345678909 (ISO format 0)
        assertEquals(0, api.dukptUpdateKey(0, 1, 1, wrap(TK, "0123456789ABCDEFFEDCBA9876543210"), "FFFF9876543210E00000"));
        // The counter is raised from E00000 to E00001 before the first encryption, as the next
        // assertion shows.
        assertEquals(0, api.dukptKsnIncrease(1));
        assertEquals("FFFF9876543210E00001", api.dukptGetKsn(1).getData().toUpperCase());
        byte[] pinBlock = bytes("041274EDCBA9876F");
        assertEquals("1B9C1845EB993A7A", api.dukptEncrypt(1, 0, pinBlock).getData().toUpperCase());
        assertEquals(0, api.dukptKsnIncrease(1));
        // A second increase moves to the next KSN, so the same PIN block now enciphers to a
        // different value.
        assertEquals("10A01C8D02C69107", api.dukptEncrypt(1, 0, pinBlock).getData().toUpperCase());
        // Slot 7 was never loaded, so only a nonzero status is checked.
        assertNotEquals(0, api.dukptGetKsn(7).getStatusCode());
    }

    @Test
    public void rsaKeySlotsEncryptDecryptSignAndVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Slot 0 takes the X.509 public key encoding and slot 1 the PKCS#8 private one, which are
        // what getEncoded returns for JCA RSA keys.
        assertEquals(0, api.saveRSAKey(0, pair.getPublic().getEncoded()));
        assertEquals(0, api.saveRSAKey(1, pair.getPrivate().getEncoded()));
        byte[] data = "6222021234567890123".getBytes(StandardCharsets.US_ASCII);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // encryptDataRSA returns hex text. Once decoded, the local private key must recover the
        // data under PKCS#1 v1.5 padding.
        assertArrayEquals(data, rsa.doFinal(bytes(api.encryptDataRSA(data).getData())));
        // PKCS#1 v1.5 encryption pads with random bytes, so two encryptions of the same data must
        // differ as strings.
        assertNotEquals(api.encryptDataRSA(data).getData(), api.encryptDataRSA(data).getData());
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // decryptDataRSA gives the plaintext back as hex, compared after uppercasing.
        assertEquals(hex(data), api.decryptDataRSA(rsa.doFinal(data)).getData().toUpperCase());
        // No message logged so far may contain the plaintext's hex.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.toUpperCase().contains(hex(data)));
        }
        byte[] signature = bytes(api.signRSA(data).getData());
        // NONEwithRSA pads the given bytes directly, with no DigestInfo prefix. The check
        // therefore expects signRSA to sign the bare 32-byte SHA-256 digest of the data.
        Signature check = Signature.getInstance("NONEwithRSA");
        check.initVerify(pair.getPublic());
        check.update(MessageDigest.getInstance("SHA-256").digest(data));
        assertTrue(check.verify(signature));
        assertEquals(0, api.verifyRSASignature(data, signature));
        assertEquals(0, api.clearRSAKeys());
        // Once the slots are cleared, encryption must fail with a nonzero status.
        assertNotEquals(0, api.encryptDataRSA(data).getStatusCode());
    }

    @Test
    public void ccidAndKeyboardListenersAreCalledBack() throws Exception {
        // The listener echoes cmd and desMark and returns the data length, so three data bytes
        // give {0x6F, 0x01, 3}.
        api.setCcidListener((cmd, desMark, data) -> new byte[]{cmd, desMark, (byte) data.length});
        assertArrayEquals(new byte[]{0x6F, 0x01, 3}, host.ccid((byte) 0x6F, (byte) 0x01, bytes("0A0B0C")));
        final List<Integer> keys = new ArrayList<>();
        // Key events may arrive on another thread, so the test waits on a latch of two for up to
        // five seconds.
        final CountDownLatch pressed = new CountDownLatch(2);
        api.setKeyboardListener(code -> {
            keys.add(code);
            pressed.countDown();
        });
        host.pressKey(0x35);
        host.pressKey(0x1B);
        assertTrue(pressed.await(5, TimeUnit.SECONDS));
        // containsAll checks both codes arrived but not their order.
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
        // The keyboard service is started so an entry is running when cancel is called.
        SecurityKeyBoardService.start(app);
        api.cancelPinPad();
        // The result is posted to the main Looper and appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // A cancelled entry reports result code -1.
        assertEquals(-1, results.get(0).getResultCode());
        // no entry runs any more: a second cancel reaches nothing
        api.cancelPinPad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void scanAppDecodesTheCodeInTheCameraFrame() throws Exception {
        final List<ScanResult> results = new ArrayList<>();
        // Only this first scan names camera 0. The next assertion checks the start request
        // launched ScanActivity.
        api.startScan(ScannerConfig.create().setScanCameraId(0).setTimeout(60), results::add);
        assertEquals("com.cylalix.smartpos.tycodescan.ScanActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Each startScan is followed by exactly one frame and one idle, so results arrive in scan
        // order.
        ScanActivity.scan(app, frame(BarcodeFormat.QR_CODE, "134567890123456789", 200, 200));
        shadowOf(Looper.getMainLooper()).idle();
        api.startScan(ScannerConfig.create().setTimeout(60), results::add);
        // A wide, low frame is used because CODE_128 is a one-dimensional code.
        ScanActivity.scan(app, frame(BarcodeFormat.CODE_128, "6222021234567890", 300, 80));
        shadowOf(Looper.getMainLooper()).idle();
        api.startScan(ScannerConfig.create().setTimeout(60), results::add);
        // A blank ARGB_8888 bitmap holds no code.
        ScanActivity.scan(app, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.size());
        assertEquals("134567890123456789", results.get(0).getQrContent());
        assertEquals("6222021234567890", results.get(1).getQrContent());
        // a frame without a code: the scan app times out
        assertEquals(-2, results.get(2).getResultCode());
    }

    /**
     * Renders a zxing BitMatrix as an opaque image, black for set modules and white otherwise. It
     * uses the matrix's own width and height, which may differ from the requested size.
     */
    private static Bitmap frame(BarcodeFormat format, String text, int width, int height) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, width, height);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Pixels are stored row-major: in a 200-wide matrix, x=5, y=2 lands at index
                // 2*200+5 = 405.
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Test
    public void logServiceArchivesTheFilteredAppLog() throws Exception {
        // The filter keeps only the DeviceApi tag, with a timeout of 60000.
        assertTrue(api.startLogcat(LogcatFilter.create().setTimeout(60000).addCondition(new LogcatFilter.Tag("DeviceApi"))));
        // The service is started with the intent startLogcat issued, because Robolectric does not
        // run started services by itself.
        AppLogService.start(app, shadowOf(app).getNextStartedService());
        // getDeviceSN logs under DeviceApi, which the archive must contain. The "Other" line must
        // be filtered out.
        api.getDeviceSN();
        Log.i("Other", "not captured");
        String archive = api.stopLogcat(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The archive path ends in allLog followed by fourteen digits and .zip.
        assertTrue(archive, archive.matches("/storage/emulated/0/TYLog/allLog\\d{14}\\.zip"));
        String text;
        // host.file maps the device path to a local file that can be opened.
        try (ZipFile zip = new ZipFile(host.file(archive))) {
            text = new String(readAll(zip, zip.getEntry("allLog.txt")), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("I/DeviceApi: cmd send:"));
        assertFalse(text, text.contains("Other"));
        // The archive is removed so later runs do not find it.
        host.file(archive).delete();
    }

    /**
     * Copies the entry's stream to memory in chunks of up to 4096 bytes until read returns -1.
     */
    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (java.io.InputStream in = zip.getInputStream(entry)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void appStoreInstallsAnOfferedApp() throws Exception {
        // The "apk" is a zip holding only an empty AndroidManifest.xml.
        File apk = zip("com.example.kiosk.apk", "AndroidManifest.xml", "");
        AppStore.offer("com.example.kiosk", apk.getPath());
        AppStore.start(app);
        // Only com.example.kiosk was offered, so the unknown package must not end up installed.
        api.installAppIfAvailable("com.example.unknown");
        api.installAppIfAvailable("com.example.kiosk");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isInstalled("com.example.kiosk"));
        assertFalse(host.isInstalled("com.example.unknown"));
    }

    @Test
    public void androidUpdateForThisModelIsInstalledByRecovery() throws Exception {
        // The count is read first because it may not start at zero. Only the single rise from the
        // accepted update is checked.
        int reboots = host.getRebootCount();
        File other = zip("p20.zip", "META-INF/com/android/metadata", "pre-device=P20L\n");
        // Metadata naming pre-device=P20L is refused, and so is a path with no file.
        assertFalse(api.upgradeAndroidOS(other.getPath()));
        assertFalse(api.upgradeAndroidOS(tmp.getRoot() + "/missing.zip"));
        File update = zip("p30.zip", "META-INF/com/android/metadata", "ota-type=BLOCK\npre-device=P30\n");
        // A P30 update is accepted. It is recorded as the OS update, and the host is rebooted
        // once.
        assertTrue(api.upgradeAndroidOS(update.getPath()));
        assertEquals(update.getPath(), host.getOsUpdate());
        assertEquals(reboots + 1, host.getRebootCount());
    }

    /**
     * Writes a single entry with ASCII content into a new file in the temporary folder. newFile
     * throws if the name already exists, so each name can be used only once per test.
     */
    private File zip(String name, String entry, String content) throws Exception {
        File f = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return f;
    }
}
