/*
 * Tests the TYP30Impl singleton against the service host, secure element, PIN keyboard service and
 * printer service from the P30 fixtures. setUp clears cards, fixes the serial number, restores the
 * factory keys and re-initialises the block, so each test starts from the same key state. signIn
 * loads a main key wrapped under TK and then the work keys, recording listener outcomes in events
 * so their order can be asserted. Chip reads finish after the PIN is keyed through the started
 * keyboard service and the main looper is idled. Print tests bind the printer service's binder
 * through the Robolectric shadow.
 */
package com.qd.qdcode.deivce.whty.P30;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.SecureElement;
import com.cylalix.smartpos.typrintermanager.PrinterService;
import com.cylalix.tysecuritypin.SecurityKeyBoardService;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;
import com.qd.qdcode.print.listener.PrintListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The P30 device block on the terminal stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TYP30ImplTest {

    /**
     * An 8-byte MAC key written as 16 hex digits.
     */
    private static final String MAK8 = "7777777788888888";

    private Application app;
    private TYP30Impl device;
    private SecureElement se;
    /**
     * A plain list is enough because these listeners run on the test thread before the calls
     * return.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        se = PosServiceHost.get().secureElement();
        // Removes cards left by an earlier test, since the block and secure element are shared
        // singletons.
        se.removeCards();
        se.setSerialNumber("P30A000012345678");
        factoryKeys();
        device = TYP30Impl.getInstance();
        device.init(app);
    }

    private OnMainKeyLoadListener mainKeyListener() {
        return new OnMainKeyLoadListener() {
            @Override
            public void OnSuccess() {
                events.add("main ok");
            }

            @Override
            public void OnError(String msg) {
                events.add("main " + msg);
            }
        };
    }

    /**
     * Main key and work keys of channel 0170, as the acquirer sends them
     */
    private void signIn() {
        // Channel 0170 takes the main key wrapped under TK with its check value appended.
        device.loadMainKey("0170", wrap(TK, TMK) + kcv(TMK), mainKeyListener());
        // All three check values are correct; the MAC key ciphertext carries 16 zeros after it.
        device.loadKey("0170", wrap(TMK, PIK), wrap(TMK, TDK), wrap(TMK, MAK8) + "0000000000000000", kcv(PIK), kcv(TDK), kcv(MAK8), new OnSignInListener() {
            @Override
            public void onSuccess() {
                events.add("sign-in ok");
            }

            @Override
            public void onFail(String errorMsg) {
                events.add("sign-in " + errorMsg);
            }
        });
    }

    @Test
    public void deviceInformation() {
        final String[] info = new String[1];
        device.getDeviceInfo("0170", new com.qd.qdcode.payment.listener.OnDeviceInfoListener() {
            @Override
            public void onSuccess(String json) {
                info[0] = json;
            }

            @Override
            public void onFail(String code, String msg) {
            }
        });
        assertEquals("P30A000012345678", JSONObject.parseObject(info[0]).getString("sn"));
        // The block reports "1106" as its device type.
        assertEquals("1106", device.getDeviceType());
    }

    @Test
    public void mainKeyAndSignInLoadTheKeys() {
        signIn();
        assertEquals(Arrays.asList("main ok", "sign-in ok"), events);
        events.clear();
        // a main key whose check value does not match is refused
        device.loadMainKey("0170", wrap(TK, TMK) + "00000000", mainKeyListener());
        // Only checks that the bad check value did not succeed; the error text is not asserted.
        assertFalse(events.get(0).equals("main ok"));
    }

    @Test
    public void sandMainKeyGoesThroughLoadKey() {
        // the transfer key is bound to the last 16 characters of the serial number
        String snKey = hex("P30A000012345678".getBytes(StandardCharsets.US_ASCII));
        // Channel 0325 wraps the main key under the serial number's ASCII bytes, 16 characters
        // giving a 32-hex-digit key.
        device.loadMainKey("0325", wrap(snKey, TMK) + kcv(TMK), mainKeyListener());
        assertEquals(Collections.singletonList("main ok"), events);
    }

    @Test
    public void macForTheCupAndPospChannels() throws Exception {
        signIn();
        Pos8583 msg = new Pos8583("0200");
        msg.setField(3, "000000");
        msg.setField(4, "000000001000");
        msg.setField(11, "000123");
        msg.setField(41, "12345678");
        msg.setField(42, "123456789012345");
        String cup = device.calMac(msg, "0170");
        // Only the length is checked: 16 hex digits, an 8-byte MAC, on both channels.
        assertEquals(16, cup.length());
        String posp = device.calMac(msg, "0081");
        assertEquals(16, posp.length());
    }

    @Test
    public void ksnAndKeyValueStore() {
        signIn();
        // After sign-in, the KSN must equal this exact string.
        assertEquals("000024043902150100024736", device.getDeviceKSN());
        // The encrypted form is checked only for being non-empty.
        assertFalse(device.getDeviceKSNCipher("6222021234567890").isEmpty());
        // Values round-trip by key, and a deleted key loads as null.
        device.saveCustomFile("batchNo", "000012");
        assertEquals("000012", device.loadCustomFile("batchNo"));
        device.deleteCustomFile("batchNo");
        assertNull(device.loadCustomFile("batchNo"));
    }

    @Test
    public void readChipCardWithPin() {
        signIn();
        final List<String> ok = new ArrayList<>();
        // The AID update calls back before returning, so ok is checked at once.
        device.updateAID(Collections.singletonList(AID_PARAM), new OnUpdateICParamsListener() {
            @Override
            public void OnSuccess() {
                ok.add("aid");
            }

            @Override
            public void OnError(String msg) {
            }
        });
        assertEquals(Collections.singletonList("aid"), ok);
        se.insert(card());
        OrderInfo order = new OrderInfo();
        order.setTransAmount("1000");
        order.setPayChannel("0170");
        final JSONObject[] result = new JSONObject[1];
        device.readCard(order, false, data -> result[0] = data);
        // The read starts the PIN keyboard service; keying the PIN there and idling the main
        // looper delivers the result.
        enterPinOnThePinPad("123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9000", result[0].getString("state"));
        assertEquals("01", result[0].getString("type"));
        assertEquals(PAN, result[0].getString("cardNo"));
        // The expected block comes from the secure element, for the same PIN and PAN.
        assertEquals(se.pinBlock(-1, "123456", PAN), result[0].getString("pinBlock"));
        // Case is ignored because the hex of field 55 may use either case.
        assertTrue(result[0].getString("icData55").toUpperCase().contains("9F26"));
    }

    @Test
    public void chipCardWithQuickPayKeepsTheEnteredPin() {
        signIn();
        loadAid();
        se.insert(card());
        OrderInfo order = new OrderInfo();
        order.setTransAmount("1000");
        order.setPayChannel("0170");
        final JSONObject[] result = new JSONObject[1];
        // posReady true selects quick pay; the entered PIN must still appear in mData.
        device.readCard(order, true, data -> result[0] = data);
        enterPinOnThePinPad("123456");
        shadowOf(Looper.getMainLooper()).idle();
        // the card data carries the PIN block after the card sequence, before field 55
        String pinBlock = se.pinBlock(-1, "123456", PAN);
        assertTrue(result[0].getString("mData").contains("16" + pinBlock));
    }

    @Test
    public void publicKeysAreStoredForTheKernel() {
        final List<String> ok = new ArrayList<>();
        // The kernel stores the record lowercased, one per line, in capk.txt.
        String capk = "9F0605A000000333" + "9F220102" + "DF0503301231";
        device.updateRID(Collections.singletonList(capk), new OnUpdateICParamsListener() {
            @Override
            public void OnSuccess() {
                ok.add("rid");
            }

            @Override
            public void OnError(String msg) {
                ok.add(msg);
            }
        });
        assertEquals(Collections.singletonList("rid"), ok);
        assertEquals(capk.toLowerCase() + "\n", new String(readHostFile("/data/system/capk.txt"), StandardCharsets.UTF_8));
    }

    private void loadAid() {
        device.updateAID(Collections.singletonList(AID_PARAM), new OnUpdateICParamsListener() {
            @Override
            public void OnSuccess() {
            }

            @Override
            public void OnError(String msg) {
            }
        });
    }

    /** Finds the PIN pad service the read started and keys the PIN on it. */
    private void enterPinOnThePinPad(String pin) {
        // Skips other started services until one has the keyboard action; if none is found, null
        // reaches enterPin and the assertion fails.
        Intent pinPad = shadowOf(app).getNextStartedService();
        while (pinPad != null && !SecurityKeyBoardService.ACTION.equals(pinPad.getAction())) {
            pinPad = shadowOf(app).getNextStartedService();
        }
        assertTrue(SecurityKeyBoardService.enterPin(app, pinPad, pin));
    }

    private static byte[] readHostFile(String path) {
        try {
            // Reads through the host's file mapping, since the path is a device path; IOException
            // becomes a test failure.
            return java.nio.file.Files.readAllBytes(PosServiceHost.get().file(path).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactlessQuickPaySkipsThePin() {
        signIn();
        loadAid();
        se.tap(card());
        OrderInfo order = new OrderInfo();
        order.setTransAmount("500");
        order.setPayChannel("0170");
        final JSONObject[] result = new JSONObject[1];
        device.readCard(order, true, data -> result[0] = data);
        // Contactless quick pay returns before readCard ends, with no looper idle and no PIN
        // entry; isFree is true and pinBlock is empty.
        assertEquals("9000", result[0].getString("state"));
        assertEquals("02", result[0].getString("type"));
        assertEquals(PAN, result[0].getString("cardNo"));
        assertTrue(result[0].getBooleanValue("isFree"));
        assertEquals("", result[0].getString("pinBlock"));
    }

    @Test
    public void readCardIsCancelled() throws Exception {
        OrderInfo order = new OrderInfo();
        order.setTransAmount("1000");
        order.setPayChannel("0170");
        final JSONObject[] result = new JSONObject[1];
        // readCard blocks until a card or a stop arrives, so it runs on its own thread.
        Thread reader = new Thread(() -> device.readCard(order, false, data -> result[0] = data));
        reader.start();
        // the reader is waiting once its channels are open
        for (int i = 0; i < 500 && !se.isChannelOpen(1); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // A null listener is passed, and the result comes through the read's callback as state
        // "7001".
        device.stopPBOC(null);
        reader.join(5000);
        assertEquals("7001", result[0].getString("state"));
    }

    @Test
    public void scanReportsStatusThenContent() {
        final String[] got = new String[2];
        // The callback gets status then content; both are captured to check order.
        device.scan((status, content) -> {
            got[0] = status;
            got[1] = content;
        });
        // The scan result arrives as a broadcast; idling the main looper runs the receiver, which
        // reports status "0" with the content.
        app.sendBroadcast(new Intent("com.cylalix.scan.result").putExtra("type", 10).putExtra("result", "281234567890123456"));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"0", "281234567890123456"}, got);
    }

    private PrinterService printer() {
        PrinterService printer = PrinterService.get();
        // Paper is loaded, so printing does not fail for lack of it.
        printer.loadPaper(PrinterService.ROLL_MM);
        String pkg = "com.cylalix.smartpos.typrintermanager";
        Intent bind = new Intent();
        bind.setClassName(pkg, pkg + ".PrinterService");
        bind.setAction(pkg + ".PrinterService.ACTION_BIND");
        // Makes bindService with this exact intent connect to the printer's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(pkg, pkg + ".PrinterService"), printer.binder());
        return printer;
    }

    private PrintListener outcome(final List<String> outcome) {
        return new PrintListener() {
            @Override
            public void OnSuccess() {
                outcome.add("ok");
            }

            @Override
            public void OnFail(String msg, String resultCode) {
                // The result code is recorded, not the message, so a failure shows in the outcome
                // list.
                outcome.add(resultCode);
            }
        };
    }

    @Test
    public void onePartPaymentSlipPrintsOneCopy() {
        PrinterService printer = printer();
        final List<String> outcome = new ArrayList<>();
        char[] separator = new char[32];
        Arrays.fill(separator, '@');
        // A single part ending in the 32-character separator prints as one page and succeeds.
        device.print("商户存根 金额：10.00" + new String(separator), null, 0, outcome(outcome));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ok"), outcome);
        assertEquals(1, printer.getPage().size());
    }

    @Test
    public void printGoesToTheP30Printer() {
        PrinterService printer = printer();
        final List<String> outcome = new ArrayList<>();
        // Type 1 prints the text as given, producing one page.
        device.print("商户名称：测试\n金额：10.00", null, 1, outcome(outcome));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ok"), outcome);
        assertEquals(1, printer.getPage().size());
    }
}
