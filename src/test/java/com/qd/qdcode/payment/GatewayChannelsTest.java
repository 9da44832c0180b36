/*
 * Runs card trades end to end inside Robolectric. useDevice picks a device type, signIn downloads
 * and loads the master key and work keys, and the test then sends sales, voids, refunds,
 * reversals, balance enquiries and Sand batch messages through TradeHttpUtil to a GatewayServer on
 * a local port, whose handler passes them to an in-memory Acquirer. reply parses each answer in
 * the Sand hex format or the Base64 ISO 8583 format, chosen by the channel prefix "03", and checks
 * its MAC. Terminal, merchant, batch and trace live in AppUtil and the work keys live in the
 * device block, so order must be built only after signIn. The card balance held by the Acquirer
 * shows whether money moved.
 */
package com.qd.qdcode.payment;

import com.alibaba.fastjson.JSONObject;
import com.cylalix.smartpos.service.P30Fixture;
import com.cylalix.smartpos.service.PosServiceHost;
import com.gateway.GatewayServer;
import com.landicorp.mpos.reader.device.ReaderDevice;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.emalls_retail.common.AppConfig;
import com.qd.qdcode.acquirer.Acquirer;
import com.qd.qdcode.acquirer.AcquirerTradeHandler;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.entity.CardInfo;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.Pos8583Sand.PosMsgSand;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;
import com.qd.qdcode.payment.http.TradeCallBack;
import com.qd.qdcode.payment.http.TradeHttpUtil;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.CalculateKeyUtils;
import com.qd.qdcode.utils.SecurityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import privador.sdk.api.msg.IntfTradeMsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CUPA (0022) and POSP (0081) on the A8 and the MPOS and Sand (0323) on the P30, each device
 * as the app creates it (AppConfig with the device-type setting), through TradeHttpUtil and the
 * trade gateway stand-in, whose trade handler passes pos8583 to the acquirer stand-in. Each reply's
 * MAC is checked with CalculateKeyUtils.verifyMac, as the caller does.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayChannelsTest {
    /**
     * These are registered with the acquirer by useDevice and stamped into each request by order;
     * the sale replies carry TID back in field 41.
     */
    static final String SN = "SN0002", TID = "20000001", MID = "898100000000002", CARD = "6222029876543210";
    /**
     * P30_SN is both the P30 secure element's serial number and, as bytes, the acquirer's
     * transport key; READER is the address the MPOS reader is powered on at and is also set as the
     * reader-address property.
     */
    static final String P30_SN = "P30A000012345678", READER = "02:00:00:00:00:22";
    Acquirer acquirer;
    GatewayServer gateway;
    /**
     * Set by useDevice from AppConfig; every key load and card read in a test goes through it.
     */
    IDeviceBlock device;
    /**
     * Set only for the MPOS type; tearDown powers it off when present.
     */
    ReaderDevice reader;
    TradeHttpUtil http;

    @Before
    public void setUp() throws Exception {
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        acquirer = new Acquirer();
        // Each test starts from one card with balance 50000, and every balance assertion below
        // counts from this figure.
        acquirer.addCard(CARD, 50000);
        // The client is pointed at whatever getBaseUrl reports, not at a fixed address.
        gateway = new GatewayServer(0).start();
        gateway.setTradeHandler(new AcquirerTradeHandler(acquirer));
        http = new TradeHttpUtil();
        // The false argument is the default path here; pospSaleOnTheGmPath calls init again with
        // true.
        http.init(gateway.getBaseUrl(), false);
    }

    @After
    public void tearDown() {
        gateway.stop();
        // System properties outlive the test instance, so both are cleared here and the next test
        // does not start with this test's device type or reader address.
        System.clearProperty(AppConfig.DEVICE_TYPE_PROPERTY);
        System.clearProperty(AppConfig.READER_ADDRESS_PROPERTY);
        // JUnit builds a new instance for each test, so reader is null unless this test chose the
        // MPOS type.
        if (reader != null) {
            reader.powerOff();
        }
    }

    /** The device the app creates for this device type, registered with the acquirer. */
    void useDevice(String type) {
        // The MPOS path needs a powered reader at READER and registers a reader terminal; every
        // other type registers a plain terminal.
        if (DeviceTypes.EQUI_LANDI_M35.equals(type)) {
            reader = ReaderDevice.powerOn(READER, "M35000022", "");
            System.setProperty(AppConfig.READER_ADDRESS_PROPERTY, READER);
            acquirer.addReaderTerminal(SN, TID, MID, "网关商户");
        } else {
            acquirer.addTerminal(SN, TID, MID, "网关商户");
        }
        // The P30 gets its model property, serial number and factory keys before AppConfig.init
        // below runs.
        if (DeviceTypes.EQUI_P30.equals(type)) {
            ShadowSystemProperties.override("ro.config.ty_model", "P30");
            PosServiceHost.get().secureElement().setSerialNumber(P30_SN);
            P30Fixture.factoryKeys();
            // Sand's TMK travels under the key bound to the terminal's serial number
            acquirer.setTransportKey(P30_SN.getBytes());
        }
        // The type property is set after the device-specific setup, and the device block AppConfig
        // then hands out is kept in device.
        System.setProperty(AppConfig.DEVICE_TYPE_PROPERTY, type);
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        device = AppConfig.getInstance().getDeviceBlock();
    }

    /**
     * Wraps one TradeHttpUtil request so that call can supply the callback.
     */
    interface Call {
        void run(TradeCallBack cb);
    }

    /**
     * Returns the success message, or null, and writes a failure into fail[0] as
     * "code:description". Both slots are read as soon as run returns, so this relies on the
     * callback having fired by then; if it fired later, both would stay null.
     */
    static IntfTradeMsg call(Call c, String[] fail) {
        final IntfTradeMsg[] out = new IntfTradeMsg[1];
        c.run(new TradeCallBack() {
            @Override
            public void success(IntfTradeMsg msg) {
                out[0] = msg;
            }

            @Override
            public void fail(String code, String description) {
                fail[0] = code + ":" + description;
            }
        });
        return out[0];
    }

    /**
     * Requires that no failure was reported; the returned message can still be null if no callback
     * fired, and callers then fail on getParams.
     */
    static IntfTradeMsg ok(Call c) {
        String[] fail = new String[1];
        IntfTradeMsg msg = call(c, fail);
        assertEquals(null, fail[0]);
        return msg;
    }

    /** TMK download and sign-in over the gateway, state kept in AppUtil and the device. */
    void signIn(String channel) throws Exception {
        // One slot is shared by the key-load listener and the sign-in listener. The poll after
        // each load empties it before the next listener adds; a second add without a poll would
        // throw, because the queue is full.
        final BlockingQueue<String> r = new ArrayBlockingQueue<>(1);
        OnMainKeyLoadListener loaded = new OnMainKeyLoadListener() {
            @Override public void OnSuccess() { r.add("ok"); }
            @Override public void OnError(String msg) { r.add(msg); }
        };
        // Channels starting with "03" (Sand, 0323 here) use hex ISO 8583 messages in both steps;
        // CUPA and POSP read named params.
        if (channel.startsWith("03")) {
            // Sand: the TMK download message (operate type 10) through deviceSignIn
            OrderInfo download = order(channel, 10, null);
            PosMsg tmk = new PosMsg();
            // The TMK is taken from field 62 of the hex reply, and the terminal and merchant
            // numbers from fields 41 and 42, which are kept in AppUtil.
            tmk.parseHex(ok(cb -> http.signIn(download, cb)).getParams().getString("pos8583"));
            device.loadMainKey(channel, SecurityUtil.hexEncode(tmk.getPos8583().getFieldBytes(62)), loaded);
            AppUtil.setTerminalNo(tmk.getPos8583().getFieldAsString(41));
            AppUtil.setMerchantCode(tmk.getPos8583().getFieldAsString(42));
        } else {
            // CUPA and POSP fetch the TMK by serial, merchant and terminal. Their reply also sets
            // the batch number, which the Sand branch leaves as it was.
            IntfTradeMsg tmk = ok(cb -> http.requestMainKey(SN, MID, "1", TID, cb));
            String mainKey = tmk.getParams().getString("mainKey");
            // the A8 takes the key without its check value
            device.loadMainKey(channel, DeviceTypes.EQUI_LANDI_A8.equals(device.getDeviceType()) ? mainKey.substring(0, 32) : mainKey, loaded);
            AppUtil.setTerminalNo(tmk.getParams().getString("terminalId"));
            AppUtil.setMerchantCode(tmk.getParams().getString("merchantCode"));
            AppUtil.setBatchNo(tmk.getParams().getString("batchNo"));
        }
        // Waits up to ten seconds for the load listener; poll returns null on timeout, so the
        // assertion fails instead of hanging.
        assertEquals("ok", r.poll(10, TimeUnit.SECONDS));
        // Built after the TMK step so that it picks up the terminal and merchant numbers just
        // stored; operate type 0 is sign-in.
        final OrderInfo order = order(channel, 0, null);
        order.setMchNo(MID);
        String keyHex;
        // Sand signs in with cardSignIn and finds its work keys in field 62 of a hex message; the
        // other channels use signIn and read the workKey param.
        if (channel.startsWith("03")) {
            IntfTradeMsg rsp = ok(cb -> http.cardSignIn(order, cb));
            PosMsgSand msg = new PosMsgSand();
            msg.parseHex(rsp.getParams().getString("pos8583"));
            keyHex = SecurityUtil.hexEncode(msg.getPos8583().getFieldBytes(62));
        } else {
            keyHex = ok(cb -> http.signIn(order, cb)).getParams().getString("workKey");
        }
        // getLoadKey splits the work-key block by channel into PIN, track and MAC keys with their
        // check values; a key missing from the map is passed on as null.
        Map<String, String> keys = CalculateKeyUtils.getLoadKey(channel, keyHex);
        device.loadKey(channel, keys.get("pinKey"), keys.get("trackKey"), keys.get("macKey"), keys.get("pinKcv"),
                keys.get("trackKcv"), keys.get("macKcv"), new OnSignInListener() {
                    @Override public void onSuccess() { r.add("signed in"); }
                    @Override public void onFail(String errorMsg) { r.add(errorMsg); }
                });
        assertEquals("signed in", r.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Builds a magnetic-stripe order (vector type "00") for CARD with a fixed track 2 and PIN
     * block, stamped from AppUtil at build time. The operate types used in these tests are 0
     * sign-in, 1 sale, 2 balance, 4 void, 5 refund, 10 TMK download, 11 settlement, 12 state
     * upload, 13 parameter fetch, 14 transfer complete, 15 reversal and 16 void reversal.
     */
    static OrderInfo order(String channel, int operateType, String amount) {
        CardInfo card = new CardInfo();
        card.setVectorType("00");
        card.setCardNo(CARD);
        card.setTrack2Plain(CARD + "D2512201000000000");
        card.setPinBlock("0123456789ABCDEF");
        OrderInfo order = new OrderInfo();
        order.setPayChannel(channel);
        order.setProcessType("1");
        order.setOperateType(operateType);
        order.setCardInfo(card);
        order.setTransAmount(amount);
        order.setDeviceSn(SN);
        order.setMchNo(MID);
        // AppUtil supplies the trace; in cupaOnTheA8TwoSalesVoidAndRefund the sign-in order took
        // 000001 and the two sales took 000002 and 000003.
        order.setTn(AppUtil.getLocalTn());
        order.setBatchNo(AppUtil.getBatchNo());
        order.setTerminalNo(AppUtil.getTerminalNo());
        order.setMerchantCode(AppUtil.getMerchantCode());
        return order;
    }

    /** A void or refund of {@code original}, which the host answered with {@code paid}. */
    static OrderInfo against(OrderInfo order, OrderInfo original, Pos8583 paid) throws Exception {
        // The void or refund points back at the sale through the retrieval reference in field 37
        // of the host's reply and the sale's batch and trace. The same order is returned so the
        // call can wrap order(...).
        order.setReferNo(paid.getFieldAsString(37));
        order.setOriginalBatchNo(original.getBatchNo());
        order.setOriginalTn(original.getTn());
        return order;
    }

    /** Parses the reply message of the order's channel and checks its MAC. */
    static Pos8583 reply(IntfTradeMsg msg, OrderInfo order) throws Exception {
        String pos = msg.getParams().getString("pos8583");
        Pos8583 rsp;
        // Sand replies come as hex read by PosMsgSand; CUPA and POSP replies come as Base64 of the
        // bare ISO 8583 message.
        if (order.getPayChannel().startsWith("03")) {
            PosMsgSand sand = new PosMsgSand();
            sand.parseHex(pos);
            rsp = sand.getPos8583();
        } else {
            rsp = new Pos8583();
            rsp.parseBytes(Base64.getDecoder().decode(pos));
        }
        assertTrue("reply MAC", CalculateKeyUtils.verifyMac(rsp, order));
        return rsp;
    }

    @Test
    public void cupaOnTheA8TwoSalesVoidAndRefund() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0022");
        OrderInfo sale = order("0022", 1, "1200");
        Pos8583 paid = reply(ok(cb -> http.trade(sale, cb)), sale);
        OrderInfo second = order("0022", 1, "300");
        Pos8583 paid2 = reply(ok(cb -> http.trade(second, cb)), second);
        // the sign-in message took trace 000001
        assertEquals("000002", sale.getTn());
        assertEquals("000003", second.getTn());
        assertEquals(TID, paid2.getFieldAsString(41));
        // Two sales: 50000 − 1200 − 300 = 48500.
        assertEquals(Long.valueOf(48500), acquirer.getBalance(CARD));
        OrderInfo revoke = against(order("0022", 4, "1200"), sale, paid);
        // Field 39 of the void reply must be "00", the approval code.
        assertEquals("00", reply(ok(cb -> http.revoke(revoke, cb)), revoke).getFieldAsString(39));
        OrderInfo refund = against(order("0022", 5, "200"), second, paid2);
        // The CUPA refund carries the sale's field 13 date in transDate; the Sand refund below
        // uses originalDate instead.
        refund.setTransDate(paid2.getFieldAsString(13));
        reply(ok(cb -> http.refund(refund, cb)), refund);
        // 48500 + 1200 voided + 200 refunded = 49900.
        assertEquals(Long.valueOf(49900), acquirer.getBalance(CARD));
    }

    @Test
    public void cupaChipSaleLeavesOutTagsTheCardLacks() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0022");
        OrderInfo sale = order("0022", 1, "300");
        // Vector type "01" switches this order from the magnetic-stripe default to a chip read.
        sale.getCardInfo().setVectorType("01");
        // no 9F03 and 9F33: field 55 is built from the tags present
        sale.getCardInfo().setIcData("5A08" + CARD + "5F340101" + "5710" + CARD + "D251220100000000"
                + "9F2608A1B2C3D4E5F60718" + "9F270180" + "9F100807010103A0A80201" + "9F370412345678" + "9F36020001"
                + "95050000000000" + "9A03251231" + "9C0100" + "9F0206000000000300" + "5F2A020156" + "82027C00"
                + "9F1A020156");
        Pos8583 paid = reply(ok(cb -> http.trade(sale, cb)), sale);
        assertEquals("00", paid.getFieldAsString(39));
        // 50000 − 300 = 49700.
        assertEquals(Long.valueOf(49700), acquirer.getBalance(CARD));
    }

    @Test
    public void cupaBalance() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0022");
        OrderInfo order = order("0022", 2, null);
        // Operate type 2 is sent with no amount, and field 54 is compared whole with a fixed
        // string.
        assertEquals("1001156C000000050000", reply(ok(cb -> http.balance(order, cb)), order).getFieldAsString(54));
    }

    @Test
    public void pospSaleOnTheGmPath() throws Exception {
        // Re-initialises the client with true in place of setUp's false, before any device or key
        // is set up; the rest matches the A8 POSP sale.
        http.init(gateway.getBaseUrl(), true);
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0081");
        OrderInfo sale = order("0081", 1, "700");
        reply(ok(cb -> http.trade(sale, cb)), sale);
        // 50000 − 700 = 49300.
        assertEquals(Long.valueOf(49300), acquirer.getBalance(CARD));
    }

    /** Reads the card the MPOS reader holds for the sale; the read must succeed. */
    JSONObject readOnTheMpos(OrderInfo sale) throws Exception {
        BlockingQueue<JSONObject> read = new ArrayBlockingQueue<>(1);
        // The listener hands over the read result; the poll waits up to ten seconds and then
        // requires state "9000".
        device.readCard(sale, false, new OnReadCardListener() {
            @Override public void onRead(JSONObject data) { read.add(data); }
        });
        JSONObject card = read.poll(10, TimeUnit.SECONDS);
        assertEquals("9000", card.getString("state"));
        return card;
    }

    /** The sale takes the card the reader read: a swipe with tracks 1 and 2 and the PIN keyed on it. */
    void swipedSaleOnTheMpos(String channel) throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_M35);
        signIn(channel);
        OrderInfo sale = order(channel, 1, "700");
        // The swipe and the PIN are both queued on the reader before readCard is called.
        reader.swipe("B" + CARD + "^ZHANG/SAN^2512201", CARD + "=25122010000000000", null);
        reader.keyIn("123456");
        JSONObject card = readOnTheMpos(sale);
        // The sale's track 2 and PIN block are replaced by what the reader returned, overriding
        // the defaults from order.
        sale.getCardInfo().setTrack2Plain(card.getString("track2"));
        // no track 3: the PIN block closes mData
        String mData = card.getString("mData");
        sale.getCardInfo().setPinBlock(mData.substring(mData.length() - 16));
        reply(ok(cb -> http.trade(sale, cb)), sale);
        // 50000 − 700 = 49300.
        assertEquals(Long.valueOf(49300), acquirer.getBalance(CARD));
    }

    @Test
    public void pospOnTheMposSwipedSale() throws Exception {
        swipedSaleOnTheMpos("0081");
    }

    /** A chip sale on the MPOS: its IC data has no 5F34, field 23 takes the sequence number the reader gives. */
    @Test
    public void pospChipSaleOnTheMpos() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_M35);
        signIn("0081");
        OrderInfo sale = order("0081", 1, "700");
        // This is the only test that sets the order's device type.
        sale.setDeviceType(DeviceTypes.EQUI_LANDI_M35);
        reader.insert(new ReaderDevice.IcCard(CARD, "01", "301231", "00112233445566778899AABBCCDDEEFF", 0));
        reader.keyIn("123456");
        JSONObject card = readOnTheMpos(sale);
        sale.getCardInfo().setVectorType("01");
        sale.getCardInfo().setCardSerialNumber(card.getString("cardSerialNumber"));
        sale.getCardInfo().setTrack2Plain(card.getString("track2"));
        // the IC data closes mData
        String mData = card.getString("mData");
        // indexOf looks for lower-case "9f26", so mData must be lower-case hex; everything from
        // there to the end becomes the IC data, upper-cased.
        sale.getCardInfo().setIcData(mData.substring(mData.indexOf("9f26")).toUpperCase());
        reply(ok(cb -> http.trade(sale, cb)), sale);
        assertEquals(Long.valueOf(49300), acquirer.getBalance(CARD));
    }

    /** CUPA sends no track key: the MPOS goes from the PIN key to the MAC key. */
    @Test
    public void cupaOnTheMposSwipedSale() throws Exception {
        swipedSaleOnTheMpos("0022");
    }

    @Test
    public void pospBalance() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0081");
        OrderInfo order = order("0081", 2, null);
        assertEquals("1001156C000000050000", reply(ok(cb -> http.balance(order, cb)), order).getFieldAsString(54));
    }

    @Test
    public void pospVoidThenRefundOfTheVoidedSaleIsDeclined() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0081");
        OrderInfo sale = order("0081", 1, "600");
        Pos8583 paid = reply(ok(cb -> http.trade(sale, cb)), sale);
        OrderInfo revoke = against(order("0081", 4, "600"), sale, paid);
        // POSP voids carry the reader's encrypted tracks
        revoke.getCardInfo().setTrack2Cipher("A1B2C3D4E5F6A7B8C9D0E1F2A3B4C5D6");
        revoke.getCardInfo().setTrack3Cipher("");
        reply(ok(cb -> http.revoke(revoke, cb)), revoke);
        // The void gives back the 600, so the balance returns to 50000.
        assertEquals(Long.valueOf(50000), acquirer.getBalance(CARD));
        // The refund points at the same sale, now voided, for the full 600; the host declines it,
        // so it goes through call rather than ok.
        OrderInfo refund = against(order("0081", 5, "600"), sale, paid);
        refund.setTransDate(paid.getFieldAsString(13));
        String[] fail = new String[1];
        call(cb -> http.refund(refund, cb), fail);
        assertEquals("400061:超出可退金额", fail[0]);
    }

    @Test
    public void pospDeclineReachesTheCaller() throws Exception {
        useDevice(DeviceTypes.EQUI_LANDI_A8);
        signIn("0081");
        String[] fail = new String[1];
        // 90000 is more than the 50000 balance, so the trade fails and its code and host text
        // reach the callback's fail.
        call(cb -> http.trade(order("0081", 1, "90000"), cb), fail);
        assertEquals("400051:余额不足", fail[0]);
    }

    @Test
    public void sandBalance() throws Exception {
        useDevice(DeviceTypes.EQUI_P30);
        signIn("0323");
        OrderInfo order = order("0323", 2, null);
        assertEquals("1001156C000000050000", reply(ok(cb -> http.balance(order, cb)), order).getFieldAsString(54));
    }

    @Test
    public void sandSettlementAndParameterDownload() throws Exception {
        useDevice(DeviceTypes.EQUI_P30);
        signIn("0323");
        OrderInfo sale = order("0323", 1, "500");
        // One 500 sale goes into the batch before settlement; the test requires only that it
        // succeeds.
        ok(cb -> http.trade(sale, cb));
        OrderInfo settle = order("0323", 11, null);
        PosMsgSand settled = new PosMsgSand();
        settled.parseHex(ok(cb -> http.sandSettlement(settle, cb)).getParams().getString("pos8583"));
        assertEquals("0000000005000010000000000000000", settled.getPos8583().getFieldAsString(48));

        OrderInfo state = order("0323", 12, null);
        state.setStateUploadListSize("0");
        PosMsgSand list = new PosMsgSand();
        list.parseHex(ok(cb -> http.sandStateUpload(state, cb)).getParams().getString("pos8583"));
        // The first 22 hex digits (11 bytes) of field 62 are taken as the first list entry and
        // sent back in fn62 to fetch that entry's parameters.
        String first = SecurityUtil.hexEncode(list.getPos8583().getFieldBytes(62)).substring(0, 22).toUpperCase();
        OrderInfo fetch = order("0323", 13, null);
        fetch.setFn62(first);
        PosMsgSand aid = new PosMsgSand();
        aid.parseHex(ok(cb -> http.sandParamsTransfer(fetch, cb)).getParams().getString("pos8583"));
        // The fetched parameters must start with the requested entry followed by DF0101.
        assertTrue(SecurityUtil.hexEncode(aid.getPos8583().getFieldBytes(62)).toUpperCase().startsWith(first + "DF0101"));
        // Operate type 14 closes the transfer; the test checks only that it succeeds.
        ok(cb -> http.sandTransferComplete(order("0323", 14, null), cb));
    }

    @Test
    public void sandRefundWithoutAuthorisationCode() throws Exception {
        useDevice(DeviceTypes.EQUI_P30);
        signIn("0323");
        OrderInfo sale = order("0323", 1, "800");
        Pos8583 paid = reply(ok(cb -> http.trade(sale, cb)), sale);
        OrderInfo refund = against(order("0323", 5, "800"), sale, paid);
        // The Sand refund takes the sale's field 13 date in originalDate, and no authorisation
        // code is set on the order.
        refund.setOriginalDate(paid.getFieldAsString(13));
        reply(ok(cb -> http.refund(refund, cb)), refund);
        // The full 800 refund brings the balance back to 50000.
        assertEquals(Long.valueOf(50000), acquirer.getBalance(CARD));
    }

    @Test
    public void sandVoidAndItsReversal() throws Exception {
        useDevice(DeviceTypes.EQUI_P30);
        signIn("0323");
        OrderInfo sale = order("0323", 1, "900");
        Pos8583 paid = reply(ok(cb -> http.trade(sale, cb)), sale);
        OrderInfo revoke = against(order("0323", 4, "900"), sale, paid);
        reply(ok(cb -> http.revoke(revoke, cb)), revoke);
        assertEquals(Long.valueOf(50000), acquirer.getBalance(CARD));
        // The void order is reused as its own reversal: operate type 16 and field 39 "98" are set
        // on it, and its references to the sale stay as they were.
        revoke.setOperateType(16);
        revoke.setFn39("98");
        reply(ok(cb -> http.revokeReverse(revoke, cb)), revoke);
        // Reversing the void debits the 900 again: 50000 − 900 = 49100.
        assertEquals(Long.valueOf(49100), acquirer.getBalance(CARD));
    }

    @Test
    public void sandSaleAndReversal() throws Exception {
        useDevice(DeviceTypes.EQUI_P30);
        signIn("0323");
        OrderInfo sale = order("0323", 1, "500");
        reply(ok(cb -> http.trade(sale, cb)), sale);
        assertEquals(Long.valueOf(49500), acquirer.getBalance(CARD));
        // The sale order becomes its own reversal with operate type 15 and field 39 "98"; the 500
        // comes back, 49500 + 500 = 50000.
        sale.setOperateType(15);
        sale.setFn39("98");
        reply(ok(cb -> http.reverse(sale, cb)), sale);
        assertEquals(Long.valueOf(50000), acquirer.getBalance(CARD));
    }
}
