/*
 * Runs the LandiMPOSImpl singleton against a ReaderDevice powered on at a Bluetooth-style address.
 * setUp powers the reader on, initialises the block, binds it, loads the main key and signs in, so
 * each test starts connected and holding work keys; tearDown powers off. Every listener pushes its
 * outcome into the answers queue, and next() waits up to 10 seconds for it because the block calls
 * back asynchronously. Card, swipe and PIN data are queued on the reader before readCard. Expected
 * PIN blocks and check values are computed locally with JCE triple DES.
 */
package com.qd.qdcode.deivce.liandi.MPos;

import com.alibaba.fastjson.JSONObject;
import com.landicorp.mpos.reader.device.ReaderDevice;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.listener.OnBTDeviceConnectListener;
import com.qd.qdcode.payment.listener.OnCancelReadCardListener;
import com.qd.qdcode.payment.listener.OnDeviceInfoListener;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.print.listener.PrintListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The MPOS device block against the reader stand-in at a Bluetooth address. */
@RunWith(RobolectricTestRunner.class)
public class LandiMPOSImplTest {

    private static final String ADDR = "02:00:00:00:00:01";
    /**
     * Keys are 32 hex digits, 16 bytes; enc extends them to three-key form.
     */
    private static final String TMK = "11223344556677888877665544332211";
    private static final String PIK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String TDK = "00112233445566778899AABBCCDDEEFF";
    private static final String MAK = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8";
    private static final String PAN = "6228480000000000017";
    /**
     * Thirty-two '@' characters that divide a payment slip into copies.
     */
    private static final String SEP = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";

    private ReaderDevice device;
    private IDeviceBlock pos;
    /**
     * Bounded at 10; add throws if a test lets more unread answers pile up.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        // The serial and CSN given here come back from getDeviceInfo as "sn" and "pn".
        device = ReaderDevice.powerOn(ADDR, "M35000123", "CSN0001");
        pos = LandiMPOSImpl.getInstance();
        pos.init(RuntimeEnvironment.getApplication());
        assertEquals("ok", bind(ADDR));
        assertEquals("ok", loadMainKey(TMK));
        // The argument is PIK encrypted under TMK (32 hex digits) followed by its 8-digit check
        // value; signIn splits it at 32.
        assertEquals("ok", signIn(enc(TMK, PIK) + kcv(PIK)));
    }

    @After
    public void tearDown() {
        device.powerOff();
    }

    @Test
    public void connectsByAddressAndReportsAnExistingLink() throws Exception {
        assertTrue(pos.isConnected());
        // Binding while a link is up succeeds even for another address.
        assertEquals("ok", bind("02:00:00:00:00:99"));
        device.powerOff();
        assertFalse(pos.isConnected());
        // With the reader off, binding fails with "设备连接失败".
        assertEquals("设备连接失败", bind("02:00:00:00:00:99"));
    }

    @Test
    public void deviceInfoGivesSerialAndClientSerial() throws Exception {
        pos.getDeviceInfo("0022", new OnDeviceInfoListener() {
            public void onSuccess(String deviceNo) { answers.add(deviceNo); }
            public void onFail(String code, String msg) { answers.add(code + msg); }
        });
        JSONObject info = JSONObject.parseObject((String) next());
        assertEquals("M35000123", info.getString("sn"));
        assertEquals("CSN0001", info.getString("pn"));
    }

    @Test
    public void mainKeyWithWrongCheckValueIsRefused() throws Exception {
        // The main key with its correct check value appended is accepted, while "00000000" gets
        // "密钥校验值错误".
        assertEquals("ok", loadMainKey(TMK + kcv(TMK)));
        assertEquals("密钥校验值错误", loadMainKey(TMK + "00000000"));
    }

    @Test
    public void signInLoadsKeysAndStopsAtAWrongCheckValue() throws Exception {
        // A wrong PIN key check value stops sign-in with "密钥校验值错误(6)".
        assertEquals("密钥校验值错误(6)", signIn(enc(TMK, PIK) + "00000000"));
    }

    @Test
    public void icCardReadsThroughPbocWithOnlinePin() throws Exception {
        device.insert(new ReaderDevice.IcCard(PAN, "01", "301231", TDK, 0));
        // The PIN is queued before the read, so PIN entry completes without waiting.
        device.keyIn("123456");
        JSONObject r = readCard("0022", false);
        assertEquals("9000", r.getString("state"));
        assertEquals("01", r.getString("type"));
        assertEquals(PAN, r.getString("cardNo"));
        String mData = r.getString("mData");
        // mData holds the PIN block in lowercase hex after "16", plus chip data containing tag
        // 9f26.
        assertTrue(mData, mData.contains("16" + pinBlock("123456").toLowerCase()));
        assertTrue(mData.contains("9f26"));
        // The first stop ends the PBOC transaction the read left open; a second finds none and
        // reports "无进行中的PBOC交易".
        assertEquals("ok", stopPboc());
        assertEquals("无进行中的PBOC交易", stopPboc());
    }

    @Test
    public void magneticCardOnCupaReadsPanTracksThenPin() throws Exception {
        device.swipe(null, PAN + "=30122200000000", "99" + PAN + "=1561560000000000000");
        device.keyIn("123456");
        JSONObject r = readCard("0022", false);
        assertEquals("9000", r.getString("state"));
        assertEquals("00", r.getString("type"));
        // Track 2 comes back with '=' turned into 'D'.
        assertEquals(PAN + "D30122200000000", r.getString("track2"));
        assertTrue(r.getString("mData").endsWith(pinBlock("123456").toLowerCase()));
    }

    @Test
    public void magneticCardOnOtherChannelsTakesPinWithTracks() throws Exception {
        device.swipe(null, PAN + "=30122200000000", null);
        // An empty PIN leaves the 16 trailing digits of mData all zero.
        device.keyIn("");
        JSONObject r = readCard("0170", false);
        assertEquals("9000", r.getString("state"));
        // On channel 0170, mData is "0211", then track 2, then the 16-digit PIN field.
        assertEquals("0211" + PAN + "D30122200000000" + "0000000000000000", r.getString("mData"));
    }

    @Test
    public void contactlessCardOnCupaIsTypedContactless() throws Exception {
        device.tap(new ReaderDevice.IcCard(PAN, "01", "301231", TDK, 0));
        device.keyIn("123456");
        JSONObject r = readCard("0022", false);
        assertEquals("9000", r.getString("state"));
        // Type codes seen here: "00" swipe, "01" contact chip, "02" contactless.
        assertEquals("02", r.getString("type"));
        assertEquals("01", r.getString("cardSerialNumber"));
    }

    @Test
    public void plainPanIsThereWhenTheCallReturns() {
        // getPANPlain calls back before returning, so got[0] is set when it is read.
        device.swipe(null, PAN + "=30122200000000", null);
        final JSONObject[] got = new JSONObject[1];
        pos.getPANPlain(new OnReadCardListener() {
            public void onRead(JSONObject data) { got[0] = data; }
        });
        assertEquals(PAN, got[0].getString("data"));
    }

    @Test
    public void cancelEndsTheCardWait() throws Exception {
        OrderInfo order = order("0022");
        pos.readCard(order, false, new OnReadCardListener() {
            public void onRead(JSONObject data) { answers.add(data); }
        });
        // Waits until the reader displays a prompt, so the cancel reaches a read that is already
        // waiting for a card; the loop has no upper bound.
        while (device.getDisplay().isEmpty()) {
            Thread.sleep(10);
        }
        pos.cancelReadCard();
        // A cancelled read reports state "3".
        assertEquals("3", ((JSONObject) next()).getString("state"));
    }

    @Test
    public void paymentSlipPrintsCustomerThenMerchantCopy() throws Exception {
        // Two pages come out in slip order, customer copy first.
        assertEquals("ok", print("持卡人存根\n金额:1.50" + SEP + "商户存根\n金额:1.50", 0));
        List<String> pages = device.getPrintedPages();
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).startsWith("持卡人存根\n"));
        assertTrue(pages.get(1).startsWith("商户存根\n"));
    }

    @Test
    public void paymentSlipWithoutSeparatorStillPrints() throws Exception {
        assertEquals("ok", print("持卡人存根", 0));
        // Without a separator, the whole text prints as one page ending in a newline.
        assertEquals("持卡人存根\n", device.getPrintedPages().get(0));
    }

    @Test
    public void customTextKeepsEveryLineOfLongSlips() throws Exception {
        StringBuilder text = new StringBuilder();
        // Seventy lines are printed, and both the first and last are on the first page, so no
        // lines are dropped.
        for (int i = 1; i <= 70; i++) {
            text.append("line ").append(i).append('\n');
        }
        assertEquals("ok", print(text.toString(), 1));
        String page = device.getPrintedPages().get(0);
        assertTrue(page.startsWith("line 1\n"));
        assertTrue(page.endsWith("line 70\n"));
    }

    // ---------- helpers ----------

    private Object next() throws InterruptedException {
        // Turns a missing callback into an assertion failure after 10 seconds instead of a null
        // cast.
        Object o = answers.poll(10, TimeUnit.SECONDS);
        if (o == null) {
            throw new AssertionError("no answer from the device block");
        }
        return o;
    }

    private String bind(String address) throws Exception {
        pos.bindDeviceService(address, new OnBTDeviceConnectListener() {
            public void onSuccess() { answers.add("ok"); }
            public void onFail(String errorMsg) { answers.add(errorMsg); }
        });
        return (String) next();
    }

    private String loadMainKey(String key) throws Exception {
        pos.loadMainKey("0022", key, new OnMainKeyLoadListener() {
            public void OnSuccess() { answers.add("ok"); }
            public void OnError(String msg) { answers.add(msg); }
        });
        return (String) next();
    }

    private String signIn(String pinKey) throws Exception {
        // Only the PIN key and its check value vary; TDK and MAK are encrypted under TMK with
        // correct check values, so a failure points at the PIN key.
        pos.loadKey("0170", pinKey.substring(0, 32), enc(TMK, TDK), enc(TMK, MAK),
                pinKey.substring(32), kcv(TDK), kcv(MAK), new OnSignInListener() {
                    public void onSuccess() { answers.add("ok"); }
                    public void onFail(String errorMsg) { answers.add(errorMsg); }
                });
        return (String) next();
    }

    private String stopPboc() throws Exception {
        pos.stopPBOC(new OnCancelReadCardListener() {
            public void onSuccess() { answers.add("ok"); }
            // The second argument is queued, not msg, so stopPboc returns flagRunning's text.
            public void onFail(String msg, String flagRunning) { answers.add(flagRunning); }
        });
        return (String) next();
    }

    private String print(String text, int type) throws Exception {
        pos.print(text, null, type, new PrintListener() {
            public void OnSuccess() { answers.add("ok"); }
            public void OnFail(String msg, String resultCode) { answers.add(msg); }
        });
        return (String) next();
    }

    private OrderInfo order(String channel) {
        OrderInfo order = new OrderInfo();
        order.setTransAmount("150");
        order.setPayChannel(channel);
        return order;
    }

    private JSONObject readCard(String channel, boolean posReady) throws Exception {
        pos.readCard(order(channel), posReady, new OnReadCardListener() {
            public void onRead(JSONObject data) { answers.add(data); }
        });
        return (JSONObject) next();
    }

    /** ISO 9564 format 0 block of the PIN with PAN, under the PIN key. */
    private static String pinBlock(String pin) throws Exception {
        // For "123456": "06123456" + F padding, cut to 16 digits, gives "06123456FFFFFFFF".
        String p = ("0" + pin.length() + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
        // The 12 PAN digits before the last one here are "000000000001", giving
        // "0000000000000001". The XOR result is "06123456FFFFFFFE" before encryption.
        String a = "0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1);
        StringBuilder x = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // XOR one hex digit at a time, written back in uppercase.
            x.append(Integer.toHexString(Character.digit(p.charAt(i), 16) ^ Character.digit(a.charAt(i), 16)).toUpperCase());
        }
        // The block is encrypted under PIK, not TMK, matching what the reader produces.
        return enc(PIK, x.toString());
    }

    private static String kcv(String key) throws Exception {
        // The check value is the first 8 hex digits of the key's encryption of an all-zero block.
        return enc(key, "0000000000000000").substring(0, 8);
    }

    private static String enc(String key, String data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 16-byte key K1K2 becomes K1K2K1 by appending its first 16 hex digits; NoPadding needs
        // data in whole 8-byte blocks.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key + key.substring(0, 16)), "DESede"));
        byte[] out = c.doFinal(hex(data));
        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] hex(String s) {
        // Reads two hex digits per byte; an odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
