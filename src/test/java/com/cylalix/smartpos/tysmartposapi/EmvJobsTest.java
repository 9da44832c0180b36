/*
 * Runs whole EMV transactions and checks the kernel's data after each. setUp sets the model
 * property, removes inserted cards, leaves AID_PARAM as the only AID and empties the CA key list,
 * so authentication fails until a test loads a key. run inserts the card, opens a contact search,
 * starts emvProcess with a Listener, and waits up to 10 seconds for its latch, returning ONLINE or
 * the result code. Tests then read kernel tags with getTlvValue, and tvr picks single TVR bytes.
 */
package com.cylalix.smartpos.tysmartposapi;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylalix.smartpos.emv.trade.DefaultListener;
import com.cylalix.smartpos.service.EmvCard;
import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.SecureElement;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The EMV kernel's steps through ITYSmartPosApi on the card and secure element stand-ins:
 * application choice, cardholder verification, static data authentication, exception file, card log.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvJobsTest {

    /**
     * Set by the listener when the kernel asks to go online; it differs from the listener's -99
     * start value and from the kernel's result codes the tests expect.
     */
    private static final int ONLINE = -100;
    private static final String AID2 = "A000000333010102";

    private ITYSmartPosApi api;
    private SecureElement se;

    /**
     * Records what the kernel asks; the transaction ends at onRequestOnline (ONLINE) or onTransResult
     */
    static class Listener extends DefaultListener {
        /**
         * Counted down by both onRequestOnline and onTransResult, so run returns at whichever
         * comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the kernel's callback thread and read by the test after the latch opens.
         */
        volatile int result = -99;
        /**
         * Index returned for the application choice.
         */
        int choice;
        List<String> apps;
        /**
         * Stays null unless onCardHolderPwd is called, so a test can tell "never asked" from
         * false.
         */
        Boolean onlinePin;

        @Override
        public int onWaitAppSelect(List<String> names, boolean first) {
            apps = names;
            return choice;
        }

        @Override
        public PINResult onCardHolderPwd(boolean isOnlinePin, int left) {
            onlinePin = isOnlinePin;
            // Every PIN request is answered as a success with fixed PIN data.
            PINResult pin = new PINResult();
            pin.setResultCode(0);
            pin.setPindata(bytes("1122334455667788"));
            return pin;
        }

        @Override
        public void onRequestOnline() {
            result = ONLINE;
            done.countDown();
        }

        @Override
        public void onTransResult(int r) {
            result = r;
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        // Set before ITYSmartPosApi.get so the API sees the P30 model.
        ShadowSystemProperties.override("ro.config.ty_model", "P30");
        api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        se = PosServiceHost.get().secureElement();
        se.removeCards();
        assertTrue(api.clearAID());
        assertTrue(api.updateAID(bytes(AID_PARAM)));
        // With no CA key, offline data authentication fails until a test calls updateCAPK.
        assertTrue(api.clearCAPK());
    }

    private static EMVTransData data(int amount) {
        EMVTransData data = new EMVTransData();
        data.setAmount(amount);
        data.setTransType((byte) 0);
        data.setTransDate("20260102");
        data.setTransTime("030405");
        data.setFlow(3);
        return data;
    }

    private int run(EmvCard card, EMVTransData data, Listener l) throws InterruptedException {
        se.insert(card);
        assertEquals(16, api.startSearchCard(false, true, false, 5));
        api.emvProcess(data, l);
        // Fails the test if the kernel neither asks to go online nor reports a result within 10
        // seconds.
        assertTrue(l.done.await(10, TimeUnit.SECONDS));
        return l.result;
    }

    private byte tvr(int i) {
        // Tag 95 is the TVR; i is the byte index from 0.
        return api.getTlvValue(0x95)[i];
    }

    @Test
    public void twoApplicationsAreOfferedAndTheChosenOneIsUsed() throws Exception {
        // Adds a second AID record: tag 9F06, length 08, then AID2.
        assertTrue(api.updateAID(bytes("9F0608" + AID2 + "DF0101009F08020020")));
        Listener l = new Listener();
        // Index 1 picks the second name offered, "UnionPay Credit".
        l.choice = 1;
        assertEquals(ONLINE, run(card().addApplication(AID2, "UnionPay Credit"), data(1000), l));
        assertEquals(Arrays.asList("UnionPay Debit", "UnionPay Credit"), l.apps);
        // Tag 4F confirms the chosen AID was the one used.
        assertEquals(AID2, hex(api.getTlvValue(0x4F)));
    }

    @Test
    public void onlinePinFromTheCvmListAsksTheCardholder() throws Exception {
        EMVTransData data = data(1000);
        // Lets the kernel follow the card's CVM list, which here asks for online PIN.
        data.setSupportCVM(true);
        Listener l = new Listener();
        run(card(), data, l);
        assertEquals(Boolean.TRUE, l.onlinePin);
        // Tag 9F34 holds the CVM result the kernel recorded.
        assertEquals("420300", hex(api.getTlvValue(0x9F34)));
        // TVR byte 3 (index 2), bit 0x04: online PIN entered.
        assertEquals(0x04, tvr(2) & 0x04);
    }

    @Test
    public void staticDataAuthenticationNeedsTheCaKey() throws Exception {
        EMVTransData data = data(1000);
        data.setCardAuth(true);
        run(card(), data, new Listener());
        // In TVR byte 1, 0x80 means data authentication not performed and 0x40 means SDA failed;
        // 0x40 alone means SDA ran and failed.
        assertEquals(0x40, tvr(0) & 0xC0);
        // with the CA key loaded the certificate chain and the signed data check out: offline approval
        assertTrue(api.updateCAPK(bytes(EmvCard.capk())));
        // Result 0 is the offline approval.
        assertEquals(0, run(card(), data, new Listener()));
        assertEquals(0, tvr(0) & 0xC0);
        // Tag 9F45, the data authentication code recovered from the signed data.
        assertEquals("0F1E", hex(api.getTlvValue(0x9F45)));
        // SM2/SM3 variant
        data.setSupportSM(true);
        run(card().sm(), data, new Listener());
        assertEquals(0x40, tvr(0) & 0xC0);
        assertTrue(api.updateCAPK(bytes(EmvCard.capkSm())));
        assertEquals(0, run(card().sm(), data, new Listener()));
        assertEquals(0, tvr(0) & 0xC0);
    }

    @Test
    public void blacklistedCardIsDeclined() throws Exception {
        String pan = "6222029876543210987";
        // The PAN goes in with an F nibble so its 19 digits fill 10 bytes.
        assertTrue(api.updateExceptionPan(bytes(pan + "F"), 1));
        EmvCard card = new EmvCard(AID, "UnionPay Debit", pan, "301231", "01", "LI/SI", "0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        // Result 1 is the decline.
        assertEquals(1, run(card, data(1000), new Listener()));
        // TVR byte 1, bit 0x10: card appears on the exception file.
        assertEquals(0x10, tvr(0) & 0x10);
        // 0x00 in 9F27 is an AAC.
        assertEquals(0x00, api.getTlvValue(0x9F27)[0]);
    }

    @Test
    public void cardLogListsTheCardsTransactions() throws Exception {
        EmvCard card = card();
        // Two runs on the same card object raise its ATC to 1, then 2.
        run(card, data(1000), new Listener());
        run(card, data(2500), new Listener());
        // The log lists the newest first: the 2500 run with ATC 0002 comes before the 1000 run
        // with ATC 0001.
        List<EMVCardLog> log = api.getEmvCardLog(0, new Listener());
        assertEquals(2, log.size());
        assertEquals("EMVCardLog{9A=260102, 9F02=000000002500, 5F2A=0156, 9C=00, 9F36=0002}", log.get(0).toString());
        assertEquals("EMVCardLog{9A=260102, 9F02=000000001000, 5F2A=0156, 9C=00, 9F36=0001}", log.get(1).toString());
    }
}
