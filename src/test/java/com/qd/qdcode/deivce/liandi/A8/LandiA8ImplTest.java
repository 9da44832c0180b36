/*
 * Exercises the A8 device block returned by device() from A8TestSupport, whose helpers, keys and
 * DES routines are statically imported. It covers device-service login, device info, card reads,
 * cancellation, the custom-file store, work-key check values and the MAC. readCard sends each
 * listener callback into the synchronized results list. Tests then either drive the readers and
 * the main looper directly or wait with await(gotResult()). tearDown removes any card from the
 * contact and contactless readers and cancels the read, so each test starts on an idle singleton.
 */
package com.qd.qdcode.deivce.liandi.A8;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.IcCard;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.listener.OnDeviceInfoListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.qd.qdcode.deivce.liandi.A8.A8TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandiA8ImplTest {
    private static final String PAN = "6222021234567890123";
    /**
     * Synchronized because await polls this list from the test thread while a chip read can
     * deliver its result from another thread.
     */
    private final List<JSONObject> results = Collections.synchronizedList(new ArrayList<JSONObject>());

    @After
    public void tearDown() {
        // Cards and the pending read are cleared after every test, so an inserted card or open
        // read on the singleton cannot carry into the next test.
        InsertCardReader.getInstance().remove();
        RFCardReader.getInstance().remove();
        LandiA8Impl.getInstance().cancelReadCard();
    }

    /**
     * Always uses channel 0170 and posReady false; the listener only appends, so each test reads
     * results after driving the readers itself.
     */
    private void readCard(IDeviceBlock device, String amount) {
        OrderInfo order = new OrderInfo();
        order.setTransAmount(amount);
        order.setPayChannel("0170");
        device.readCard(order, false, new OnReadCardListener() {
            @Override
            public void onRead(JSONObject data) {
                results.add(data);
            }
        });
    }

    /**
     * Gives await a condition that turns true once at least one read result has arrived.
     */
    private Callable<Boolean> gotResult() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        };
    }

    @Test
    public void initLogsIntoTheDeviceServiceAndUnbindLogsOut() {
        // Logging out first makes the next assertion prove that obtaining the device logs in,
        // rather than a login left by an earlier test.
        DeviceService.logout();
        IDeviceBlock device = device();
        assertTrue(DeviceService.isLogin());
        device.unbindDeviceService(RuntimeEnvironment.getApplication());
        assertFalse(DeviceService.isLogin());
    }

    @Test
    public void deviceInfoGivesSerialNumbersAsJson() {
        // The device reports this property as "pn", and the serial "sn" comes from the device
        // itself; the property is cleared at the end.
        System.setProperty("a8.csn", "CSN0001");
        // A one-element array lets the anonymous listener hand back its value; the callback must
        // run before getDeviceInfo returns, because the JSON is parsed at once.
        final String[] info = new String[1];
        device().getDeviceInfo("0170", new OnDeviceInfoListener() {
            @Override
            public void onSuccess(String deviceNo) {
                info[0] = deviceNo;
            }

            @Override
            public void onFail(String code, String msg) {
                info[0] = "fail " + msg;
            }
        });
        JSONObject json = JSON.parseObject(info[0]);
        assertEquals("A800000001", json.getString("sn"));
        assertEquals("CSN0001", json.getString("pn"));
        System.clearProperty("a8.csn");
    }

    @Test
    public void swipedCardWithOnlinePinGivesTracksAndHexPinBlock() throws Exception {
        IDeviceBlock device = device();
        // Signing in loads the work keys, so the PIN pad can encrypt the PIN block under PIK.
        signIn(device);
        readCard(device, "100");
        // The swipe returns true only while a read is listening; the cancel test below expects
        // false once the readers are stopped.
        assertTrue(MagCardReader.getInstance().swipe(null, PAN + "=25121010000012345", ""));
        // Running the main looper delivers the swipe and starts PIN entry before the PIN is typed.
        ShadowLooper.idleMainLooper();
        // Typing the PIN completes the read without further looper work, so results.get(0) is read
        // directly.
        Pinpad.typePin("123456");

        JSONObject r = results.get(0);
        assertEquals("9000", r.getString("state"));
        assertEquals("00", r.getString("type"));
        assertEquals(PAN, r.getString("cardNo"));
        // Track 2 comes back with its '=' separator turned into 'D'.
        assertEquals(PAN + "D25121010000012345", r.getString("track2"));
        // ISO 9564-0 block under the PIN key, PAN block "000" + last 13 digits (channel 0170)
        byte[] block = des(PIK, hex(r.getString("pinBlock")), false);
        // For this PAN the last 13 digits are "1234567890123", giving the PAN block
        // "0001234567890123"; XOR with the decrypted block leaves the clear PIN field.
        byte[] pan = hex("000" + PAN.substring(PAN.length() - 13));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        // The clear PIN field is the length 06, the digits 123456, then F padding to 16 hex
        // digits.
        assertEquals("06123456FFFFFFFF", hexOf(block));
        // The same PIN block is appended at the end of mData.
        assertTrue(r.getString("mData").endsWith(r.getString("pinBlock")));
    }

    /** The engine cannot pass its blank TLV literals: the transaction ends with a failure. */
    @Test
    public void insertedChipCardEndsWithOneFailureResult() throws Exception {
        IDeviceBlock device = device();
        // AIDs are loaded first, so the chip transaction can select an application and run to its
        // end.
        loadAids(device);
        readCard(device, "100");
        InsertCardReader.getInstance().insert(chipCard());
        // A chip transaction reports asynchronously, so the test waits for the first result
        // instead of idling the looper.
        await(gotResult());
        // A single entry shows the failure is reported exactly once.
        assertEquals(1, results.size());
        assertEquals("9004", results.get(0).getString("state"));
        assertEquals("读卡失败:", results.get(0).getString("msg"));
    }

    @Test
    public void contactlessCardEndsWithOneFailureResult() throws Exception {
        IDeviceBlock device = device();
        loadAids(device);
        readCard(device, "100");
        RFCardReader.getInstance().tap(chipCard());
        await(gotResult());
        assertEquals("9004", results.get(0).getString("state"));
    }

    @Test
    public void cancelStopsTheReadersAndTheTimeout() {
        IDeviceBlock device = device();
        readCard(device, "100");
        device.cancelReadCard();
        // Once the read is cancelled, the magnetic reader no longer accepts a swipe and returns
        // false.
        assertFalse(MagCardReader.getInstance().swipe(null, PAN + "=25121010000012345", ""));
        // Advancing looper time by 31 seconds lets any timeout callback still posted for the read
        // fire; an empty list shows none delivered a result.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(results.isEmpty());
    }

    @Test
    public void customFileKeepsItsValueAgainstAnEmptyOneUntilDeleted() {
        IDeviceBlock device = device();
        device.saveCustomFile("SING_IN_TN", "000007");
        // Saving an empty value leaves the earlier "000007" in place; only deleteCustomFile
        // removes it, after which load returns null.
        device.saveCustomFile("SING_IN_TN", "");
        assertEquals("000007", device.loadCustomFile("SING_IN_TN"));
        device.deleteCustomFile("SING_IN_TN");
        assertNull(device.loadCustomFile("SING_IN_TN"));
    }

    @Test
    public void signInRefusesAPinKeyWhoseCheckValueDiffers() {
        IDeviceBlock device = device();
        signIn(device);
        final String[] error = new String[1];
        // The PIK ciphertext is paired with the wrong check value "00000000", while the TDK and
        // MAK values are correct, so only the PIN key check can fail.
        device.loadKey("0170", cipher(PIK), cipher(TDK), cipher(MAK) + "0000000000000000",
                "00000000", kcv(TDK), kcv(MAK), new OnSignInListener() {
                    @Override
                    public void onSuccess() {
                        error[0] = "signed in";
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        error[0] = errorMsg;
                    }
                });
        assertEquals("PinKey checking error", error[0]);
    }

    @Test
    public void macOfChannel0170IsTheUnionPayEcbMacUnderTheMacKey() throws Exception {
        IDeviceBlock device = device();
        signIn(device);
        Pos8583 msg = new Pos8583("0200");
        msg.setField(3, "000000");
        msg.setField(4, "000000000100");
        msg.setField(11, "000123");
        msg.setField(41, "12345678");

        // Expected MAC: XOR every message byte into an 8-byte block (byte i goes to x[i & 7], so
        // byte 9 folds onto x[1]), then expand the block to 16 hex characters.
        byte[] m = msg.getBytes();
        byte[] x = new byte[8];
        for (int i = 0; i < m.length; i++) {
            x[i & 7] ^= m[i];
        }
        String h = hexOf(x);
        // The first 8 ASCII hex characters are encrypted under MAK, XORed with the last 8, and
        // encrypted again. The first 8 hex digits of that result, as ASCII, are the 16-hex-digit
        // MAC.
        byte[] e = des(MAK, h.substring(0, 8).getBytes(), true);
        byte[] right = h.substring(8).getBytes();
        for (int i = 0; i < 8; i++) {
            e[i] ^= right[i];
        }
        String expected = hexOf(hexOf(des(MAK, e, true)).substring(0, 8).getBytes());
        assertEquals(expected, device.calMac(msg, "0170"));
    }

    /**
     * Loads an empty AID list and asserts that OnSuccess ran before updateAID returned.
     */
    static void loadAids(IDeviceBlock device) {
        final boolean[] ok = new boolean[1];
        device.updateAID(new ArrayList<String>(), new OnUpdateICParamsListener() {
            @Override
            public void OnSuccess() {
                ok[0] = true;
            }

            @Override
            public void OnError(String msg) {
            }
        });
        assertTrue(ok[0]);
    }

    /** A UnionPay debit card: PAN, track 2 equivalent, expiry, sequence number, AIP, CVM list. */
    static IcCard chipCard() {
        // Builds a card with one application whose records are given as a single hex TLV string
        // made from concatenated pieces.
        return new IcCard("3B6900FF").addApp("A000000333010101", "PBOC DEBIT",
                "5A0A6222021234567890123F" + "57136222021234567890123D25122010000012345F"
                        + "5F24032512315F3401015F25031501018202" + "7C00"
                        + "8E0C000000000000000042031F03" + "9F0802" + "0020");
    }
}
