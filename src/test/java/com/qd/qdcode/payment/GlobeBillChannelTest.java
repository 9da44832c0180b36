/*
 * Drives the GlobeBill channel (0170) over TCP. setUp builds the P30 device block through
 * AppConfig, starts an AcquirerServer on a loopback port with one terminal and a card of 100000,
 * and points the SocketUtil singleton at it. signIn downloads the TMK and loads it into the
 * device, signs in, stores terminal, merchant and batch in AppUtil, resets the trace and loads the
 * work keys. call turns SocketUtil's callbacks into a string by idling the main looper until a
 * result arrives. Each test then checks reply fields and the acquirer's card balance.
 */
package com.qd.qdcode.payment;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cylalix.smartpos.service.P30Fixture;
import com.cylalix.smartpos.service.PosServiceHost;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.emalls_retail.common.AppConfig;
import com.qd.qdcode.acquirer.Acquirer;
import com.qd.qdcode.acquirer.AcquirerServer;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.entity.CardInfo;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.socket.SocketCallBack;
import com.qd.qdcode.payment.socket.SocketUtil;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.CalculateKeyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GlobeBill (0170) over TCP with SocketUtil, against the acquirer stand-in on loopback, on the P30
 * as the app creates it (AppConfig): its secure element loads the keys and MACs.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobeBillChannelTest {
    /**
     * Registered with the acquirer in setUp and put into every order; CARD starts each test with
     * 100000.
     */
    static final String SN = "SN0001", TID = "10000001", MID = "898100000000001", CARD = "6222021234567890";
    Acquirer acquirer;
    AcquirerServer server;
    IDeviceBlock device;

    @Before
    public void setUp() throws Exception {
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        // The P30 model property, serial number and factory keys are set before the device-type
        // property and AppConfig.init.
        ShadowSystemProperties.override("ro.config.ty_model", "P30");
        PosServiceHost.get().secureElement().setSerialNumber("P30A000012345678");
        P30Fixture.factoryKeys();
        System.setProperty(AppConfig.DEVICE_TYPE_PROPERTY, DeviceTypes.EQUI_P30);
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        device = AppConfig.getInstance().getDeviceBlock();
        acquirer = new Acquirer();
        // The acquirer's transport key is P30Fixture.TK in bytes, paired with the factory keys
        // loaded above.
        acquirer.setTransportKey(Acquirer.unhex(P30Fixture.TK));
        acquirer.addTerminal(SN, TID, MID, "测试商户");
        acquirer.addCard(CARD, 100000);
        server = new AcquirerServer(acquirer, 0).start();
        // SocketUtil is a singleton, so each test points it at this test's server port.
        SocketUtil.getInstance().init("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the device type so that it does not carry into a later test.
        System.clearProperty(AppConfig.DEVICE_TYPE_PROPERTY);
    }

    /**
     * One SocketUtil request; call supplies its callback.
     */
    interface Request {
        void send(SocketCallBack cb);
    }

    /** Runs one SocketUtil request; returns the success payload, or "error code:msg". */
    static String call(Request r) throws Exception {
        final AtomicReference<String> out = new AtomicReference<>();
        r.send(new SocketCallBack() {
            @Override
            public void onSuccess(String response) {
                out.set(response);
            }

            @Override
            public void onError(int errorCode, String msg) {
                // Errors are turned into "error <code>:<msg>", which the tests compare whole, for
                // example code 3 for a MAC failure.
                out.set("error " + errorCode + ":" + msg);
            }
        });
        // The main looper is idled every 10 ms for at most 1000 rounds, about ten seconds, so
        // callbacks posted to it can run. The loop stops as soon as either callback has set out,
        // and null is returned if neither did.
        for (int i = 0; i < 1000 && out.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out.get();
    }

    void signIn() throws Exception {
        signIn(device);
    }

    /** TMK download and sign-in, keeping the state the way the app does: AppUtil and the device. */
    static void signIn(IDeviceBlock device) throws Exception {
        final OrderInfo order = new OrderInfo();
        order.setPayChannel("0170");
        order.setDeviceSn(SN);
        // The TMK reply is JSON keyed by field name and number: terminal and merchant come from
        // fields 41 and 42, and the key from CUSTOM_62.
        JSONObject tmk = JSONObject.parseObject(call(cb -> SocketUtil.getInstance().mkDownload(order, cb)));
        AppUtil.setTerminalNo(tmk.getString("TERMINAL_ID_41"));
        AppUtil.setMerchantCode(tmk.getString("MER_CODE_42"));
        final String[] result = new String[1];
        // result is read straight after loadMainKey returns, so this assertion needs the listener
        // to have run before the call returned.
        device.loadMainKey("0170", tmk.getString("CUSTOM_62"), new OnMainKeyLoadListener() {
            @Override public void OnSuccess() { result[0] = "ok"; }
            @Override public void OnError(String msg) { result[0] = msg; }
        });
        assertEquals("ok", result[0]);

        // The same order object is reused for sign-in, with operate type 0 and the terminal and
        // merchant numbers just stored.
        order.setOperateType(0);
        order.setTerminalNo(AppUtil.getTerminalNo());
        order.setMerchantCode(AppUtil.getMerchantCode());
        JSONObject sign = JSONObject.parseObject(call(cb -> SocketUtil.getInstance().signIn(order, cb)));
        // The batch number is characters 2 to 7 of BATCH_NO_60, and AppUtil's trace is then reset;
        // settlementClosesTheBatch relies on a second sign-in moving to batch 000002.
        AppUtil.setBatchNo(sign.getString("BATCH_NO_60").substring(2, 8));
        AppUtil.resetTn();
        Map<String, String> keys = CalculateKeyUtils.getLoadKey("0170", sign.getString("CUSTOM_62"));
        device.loadKey("0170", keys.get("pinKey"), keys.get("trackKey"), keys.get("macKey"), keys.get("pinKcv"),
                keys.get("trackKcv"), keys.get("macKcv"), new OnSignInListener() {
                    @Override public void onSuccess() { result[0] = "signed in"; }
                    @Override public void onFail(String errorMsg) { result[0] = errorMsg; }
                });
        assertEquals("signed in", result[0]);
    }

    /** A magnetic-stripe order as the card reader fills it. */
    static OrderInfo cardOrder(int operateType, String amount) {
        CardInfo card = new CardInfo();
        card.setVectorType("00");
        card.setCardNo(CARD);
        card.setTrack2Plain(CARD + "D2512201000000000F");
        card.setPinBlock("0123456789ABCDEF");
        OrderInfo order = new OrderInfo();
        order.setPayChannel("0170");
        order.setOperateType(operateType);
        order.setCardInfo(card);
        order.setTransAmount(amount);
        // Trace, batch, terminal and merchant are read from AppUtil when the order is built, so
        // cardOrder must follow signIn.
        order.setTn(AppUtil.getLocalTn());
        order.setBatchNo(AppUtil.getBatchNo());
        order.setTerminalNo(AppUtil.getTerminalNo());
        order.setMerchantCode(AppUtil.getMerchantCode());
        return order;
    }

    /**
     * Meant for requests that should succeed; declines are checked through call directly.
     */
    static JSONObject pay(OrderInfo order) throws Exception {
        return JSONObject.parseObject(call(cb -> SocketUtil.getInstance().pay(order, cb)));
    }

    @Test
    public void signInKeepsTerminalBatchAndKeys() throws Exception {
        signIn();
        assertEquals(TID, AppUtil.getTerminalNo());
        assertEquals(MID, AppUtil.getMerchantCode());
        // The first sign-in opens batch 000001.
        assertEquals("000001", AppUtil.getBatchNo());
    }

    @Test
    public void saleDebitsTheCard() throws Exception {
        signIn();
        JSONObject sale = pay(cardOrder(1, "2500"));
        // Only the 12-character length of the retrieval reference is checked, not its value.
        assertEquals(12, sale.getString("RETRIEVAL_REFERENCE_NO_37").length());
        // 100000 − 2500 = 97500.
        assertEquals(Long.valueOf(97500), acquirer.getBalance(CARD));
    }

    @Test
    public void saleOverTheBalanceIsDeclinedWithTheHostText() throws Exception {
        signIn();
        // 200000 is more than the 100000 balance; the decline arrives as error code 0 with the
        // host's text.
        assertEquals("error 0:余额不足", call(cb -> SocketUtil.getInstance().pay(cardOrder(1, "200000"), cb)));
    }

    @Test
    public void wrongMacKeyIsRefusedBothWays() throws Exception {
        signIn();
        // the host issues new work keys the terminal never loaded
        acquirer.signInKeys(SN);
        // The request's MAC no longer matches the host's new key, so pay ends in error 3 and the
        // card is not debited.
        assertEquals("error 3:mac校验不通过", call(cb -> SocketUtil.getInstance().pay(cardOrder(1, "100"), cb)));
        assertEquals(Long.valueOf(100000), acquirer.getBalance(CARD));
    }

    @Test
    public void balanceReadsField54() throws Exception {
        signIn();
        String reply = call(cb -> SocketUtil.getInstance().balance(cardOrder(2, null), cb));
        assertEquals("1001156C000000100000", JSONObject.parseObject(reply).getString("BALANCE_AMOUNT_54"));
    }

    @Test
    public void voidGivesTheAmountBack() throws Exception {
        signIn();
        OrderInfo sale = cardOrder(1, "3000");
        JSONObject paid = pay(sale);
        OrderInfo revoke = cardOrder(4, "3000");
        // The void refers to the sale by its retrieval reference and original batch and trace;
        // afterwards the balance is back at 100000.
        revoke.setReferNo(paid.getString("RETRIEVAL_REFERENCE_NO_37"));
        revoke.setOriginalBatchNo(sale.getBatchNo());
        revoke.setOriginalTn(sale.getTn());
        String reply = call(cb -> SocketUtil.getInstance().revoke(revoke, cb));
        assertTrue(reply, reply.contains("RETRIEVAL_REFERENCE_NO_37"));
        assertEquals(Long.valueOf(100000), acquirer.getBalance(CARD));
    }

    @Test
    public void refundCreditsPartOfTheSale() throws Exception {
        signIn();
        OrderInfo sale = cardOrder(1, "3000");
        JSONObject paid = pay(sale);
        OrderInfo refund = cardOrder(5, "1000");
        refund.setReferNo(paid.getString("RETRIEVAL_REFERENCE_NO_37"));
        refund.setOriginalBatchNo(sale.getBatchNo());
        refund.setOriginalTn(sale.getTn());
        // The refund also needs the sale's date from DATE_13: 100000 − 3000 + 1000 = 98000.
        refund.setOriginalDate(paid.getString("DATE_13"));
        String reply = call(cb -> SocketUtil.getInstance().refund(refund, cb));
        assertTrue(reply, reply.contains("RETRIEVAL_REFERENCE_NO_37"));
        assertEquals(Long.valueOf(98000), acquirer.getBalance(CARD));
    }

    @Test
    public void reversalUndoesTheSale() throws Exception {
        signIn();
        OrderInfo sale = cardOrder(1, "4000");
        pay(sale);
        // Field 39 "98" is set on the paid sale before it is reversed; a successful reversal
        // replies "{}".
        sale.setFn39("98");
        assertEquals("{}", call(cb -> SocketUtil.getInstance().reverseConsume(sale, cb)));
        assertEquals(Long.valueOf(100000), acquirer.getBalance(CARD));
    }

    @Test
    public void settlementClosesTheBatch() throws Exception {
        signIn();
        pay(cardOrder(1, "1000"));
        final OrderInfo order = cardOrder(11, null);
        String reply = call(cb -> SocketUtil.getInstance().batchSettlement(order, cb));
        // The settlement reply's BATCH_NO_60 is compared whole; the next sign-in then opens batch
        // 000002.
        assertEquals("00000001201", JSONObject.parseObject(reply).getString("BATCH_NO_60"));
        signIn();
        assertEquals("000002", AppUtil.getBatchNo());
    }

    @Test
    public void parameterDownloadListsAndFetchesEachAid() throws Exception {
        signIn();
        // The state upload returns the AID list in CUSTOM_62. Its first entry is fetched with
        // posParamsTransfer and must come back followed by DF0101; after that, both the AID
        // transfer and the RF transfer are closed.
        String list = JSONObject.parseObject(call(cb -> SocketUtil.getInstance().posStateUpload("0", 0, cb))).getString("CUSTOM_62");
        assertTrue(list, list.startsWith("9F0608A000000333010101"));
        String aid = call(cb -> SocketUtil.getInstance().posParamsTransfer("9F0608A000000333010101", 0, cb));
        assertTrue(aid, JSONObject.parseObject(aid).getString("CUSTOM_62").startsWith("9F0608A000000333010101DF0101"));
        // The two finish calls answer "00" and "{}" respectively, rather than JSON fields.
        assertEquals("00", call(cb -> SocketUtil.getInstance().posParamsTransferFinish(0, cb)));
        String rf = JSONObject.parseObject(call(cb -> SocketUtil.getInstance().posRFParamsTransfer(cb))).getString("CUSTOM_62");
        assertTrue(rf, rf.startsWith("DF19"));
        assertEquals("{}", call(cb -> SocketUtil.getInstance().posRFParamsTransferFinish(cb)));
    }

    @Test
    public void voidReversalTakesTheAmountAgain() throws Exception {
        signIn();
        OrderInfo sale = cardOrder(1, "3000");
        JSONObject paid = pay(sale);
        OrderInfo revoke = cardOrder(4, "3000");
        revoke.setReferNo(paid.getString("RETRIEVAL_REFERENCE_NO_37"));
        revoke.setOriginalBatchNo(sale.getBatchNo());
        revoke.setOriginalTn(sale.getTn());
        call(cb -> SocketUtil.getInstance().revoke(revoke, cb));
        // The void is reversed with field 39 "98", so the 3000 the void returned is debited again:
        // 100000 − 3000 = 97000.
        revoke.setFn39("98");
        assertEquals("{}", call(cb -> SocketUtil.getInstance().reverseRevoke(revoke, cb)));
        // Field 3 is read from the request message the order holds after reverseRevoke.
        assertEquals("200000", revoke.getPos8583req().getFieldAsString(3));
        assertEquals(Long.valueOf(97000), acquirer.getBalance(CARD));
    }
}
