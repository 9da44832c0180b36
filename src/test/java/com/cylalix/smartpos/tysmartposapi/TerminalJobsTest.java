/*
 * Checks terminal and peripheral jobs through ITYSmartPosApi against PosServiceHost, which records
 * the effects for the asserts: serial number, properties, clock, installed packages, system files,
 * LED, beeper, tag memory and firmware. The firmware test builds an image file with a header the
 * secure element reads, then changes one header byte and expects refusal. The last test drives
 * PosServiceSupport under another model property to check the old service's file and AID calls.
 */
package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.media.SoundPool;

import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.impl.BeeperDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Terminal and peripheral jobs of the P30 SDK, through ITYSmartPosApi.get(context) on the POS service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ITYSmartPosApi api;
    private PosServiceHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = ITYSmartPosApi.get(app);
        host = PosServiceHost.get();
    }

    @Test
    public void terminalInformationAndSettings() throws Exception {
        // Sets the serial on the secure element; getDeviceSN must read it back.
        host.secureElement().setSerialNumber("P30TEST0001");
        assertEquals("P30TEST0001", api.getDeviceSN());
        assertEquals("P30", api.getDevicePN());
        assertEquals(PosServiceHost.VERSION_NAME, api.getDeviceInformation().getServiceVersion());

        assertTrue(api.setProperties("persist.sys.p30.test", "on"));
        assertEquals("on", api.getProperties("persist.sys.p30.test", null));

        assertTrue(api.setTimeZone("Asia/Shanghai"));
        assertTrue(api.setSystemClock("20260102030405"));
        // The host clock must be within 5 seconds of the time parsed in the same zone.
        assertTrue(Math.abs(host.currentTimeMillis() - zoned("20260102030405", "Asia/Shanghai")) < 5000);

        File apk = tmp.newFile("com.example.shop.apk");
        // A minimal archive with one 4-byte manifest entry, enough for installApp to install the
        // package.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.closeEntry();
        }
        assertTrue(api.installApp(apk.getPath()));
        assertTrue(host.isInstalled("com.example.shop"));
        // the system's package manager learns of the installed package
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.shop";
        // uninstallApp goes through the package manager, which must know the package first.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(api.uninstallApp("com.example.shop"));
        assertFalse(host.isInstalled("com.example.shop"));

        // false means overwrite, not append.
        assertTrue(api.saveSysFile("merchant.txt", "898100012340003", false));
        assertEquals("898100012340003", api.loadSysFile("merchant.txt"));
    }

    private static long zoned(String time, String zone) throws Exception {
        // Parses the time in the given zone and returns epoch milliseconds, to compare with the
        // host's clock.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.parse(time).getTime();
    }

    @Test
    public void ledSwitchesTheTerminalLight() {
        assertTrue(api.setLed(2, true));
        assertTrue(host.isLedOn(2));
        api.setLed(2, false);
        assertFalse(host.isLedOn(2));
    }

    @Test
    public void beepPlaysTheBeepSound() {
        api.beep();
        // Reads the beeper's pool by reflection; marking the beep sound as loaded lets the pool
        // play it.
        SoundPool pool = ReflectionHelpers.getField(BeeperDeviceImpl.getInstance(), "mSoundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.beep, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
        api.releaseBeeper();
    }

    @Test
    public void tagWriteReadVerify() {
        host.secureElement().presentTag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 16);
        byte[] data = "HELLO P30".getBytes(StandardCharsets.US_ASCII);
        // 9 bytes padded with zeros to 12, three 4-byte pages from page 4.
        byte[] padded = java.util.Arrays.copyOf(data, 12);
        assertTrue(api.writeTagData(4, padded));
        OperationResult r = api.readTagData(4, 12);
        assertEquals(0, r.getStatusCode());
        // Lower-case hex of the 12 bytes, padding included.
        assertEquals("48454c4c4f20503330000000", r.getData());
        assertTrue(api.verifyTag());
        host.secureElement().presentTag(null, 0);
        // With the tag removed, verification fails.
        assertFalse(api.verifyTag());
    }
    @Test
    public void firmwareUpgradeInstallsTheMainImage() throws Exception {
        byte[] image = new byte[3000];
        // Header: "TYFW" in bytes 0 to 3, 1 in byte 4, then the version padded with spaces to 16
        // bytes in bytes 5 to 20.
        System.arraycopy("TYFW".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 4);
        image[4] = 1;
        byte[] version = String.format("%-16s", "V2.1.0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, image, 5, 16);
        File main = tmp.newFile("main.bin");
        Files.write(main.toPath(), image);
        final List<String> messages = new ArrayList<>();
        final java.util.concurrent.CountDownLatch chipStarted = new java.util.concurrent.CountDownLatch(1);
        // Registered before the upgrade so the chip restart that follows counts it down.
        api.setSecurityChipStartedListener(data -> chipStarted.countDown());
        boolean ok = api.upgradeFirmware(main.getPath(), null, new FirmwareUpgradeListener() {
            @Override
            public void onProgress(String message, int percent) {
                messages.add(message);
            }

            @Override
            public void onResult(boolean isSuccess, String message) {
                messages.add(message);
            }
        });
        assertTrue(ok);
        assertEquals("V2.1.0", host.secureElement().getFirmwareVersion());
        assertEquals(app.getString(R.string.upgrade_before), messages.get(0));
        assertTrue(messages.contains(app.getString(R.string.main_app_success)));
        // The last message is a fixed literal rather than a string resource.
        assertEquals("升级完成，安全芯片重启中", messages.get(messages.size() - 1));
        // the app's own chip-started listener still hears the restart
        assertTrue(chipStarted.await(5, java.util.concurrent.TimeUnit.SECONDS));

        // Byte 4 set to 7 makes the image refused, so the version stays unchanged.
        image[4] = 7;
        Files.write(main.toPath(), image);
        assertFalse(api.upgradeFirmware(main.getPath(), null, null));
        assertEquals("V2.1.0", host.secureElement().getFirmwareVersion());
    }

    @Test
    public void oldTerminalServiceKeepsFilesAndEmvLists() {
        // The P20L model selects the old service path.
        ShadowSystemProperties.override("ro.config.ty_model", "P20L");
        PosServiceSupport old = new PosServiceSupport();
        old.initPosService(app);
        assertEquals(PosServiceHost.API_LEVEL, old.getVersionName());
        // the old service has no append: the SDK reads and rewrites
        assertTrue(old.saveSystemFile("/data/system/trace.txt", "000001", false));
        assertTrue(old.saveSystemFile("/data/system/trace.txt", "000002", true));
        assertEquals("000001000002", old.loadSystemFile("/data/system/trace.txt"));
        // Clearing first leaves the one added AID as the list's only entry.
        old.clearAIDParam();
        old.addAid("9F0608A000000333010101");
        assertEquals(1, old.getAids().size());
        assertEquals("9f0608a000000333010101", GPMethods.bytesToHexString(old.getAids().get(0)));
    }
}
