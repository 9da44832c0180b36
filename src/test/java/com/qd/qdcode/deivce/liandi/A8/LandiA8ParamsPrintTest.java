/*
 * Checks the A8 block's AID and CA-key updates, master-key reload and printing. Parameter, key and
 * print listeners all report into the bounded outcome queue. Synchronous callbacks are read with
 * poll(), and print results with a timed poll. After an update, the AID and CA-key tests reopen
 * the files the block wrote in the app's files directory with the engine's parameter managers to
 * look up entries. Print tests clear the printer page first and compare the text it ends with.
 */
package com.qd.qdcode.deivce.liandi.A8;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.pbocengine.parameter.AidParameterManager;
import com.landicorp.pbocengine.parameter.PublicKeyParameterManager;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;
import com.qd.qdcode.print.listener.PrintListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.qd.qdcode.deivce.liandi.A8.A8TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandiA8ParamsPrintTest {
    /**
     * Thirty-two '@' characters that divide a type 0 payment slip into its copies.
     */
    private static final String SEPARATOR = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";
    /**
     * One CA public key record as concatenated hex TLV; the test later looks it up by RID
     * A000000333 and index 8.
     */
    private static final String CAPK = "9F0605A000000333" + "9F220108" + "DF050420301231" + "DF060101" + "DF070101"
            + "DF0210" + "B61645EDFD5498FB246444037A0FA18C" + "DF040103";

    /**
     * poll() without a timeout returns null at once when nothing has arrived, so the update and
     * key tests need their callbacks to run synchronously.
     */
    private final BlockingQueue<String> outcome = new ArrayBlockingQueue<String>(4);

    private OnUpdateICParamsListener paramsListener() {
        return new OnUpdateICParamsListener() {
            @Override
            public void OnSuccess() {
                outcome.add("ok");
            }

            @Override
            public void OnError(String msg) {
                outcome.add(msg);
            }
        };
    }

    private PrintListener printListener() {
        return new PrintListener() {
            @Override
            public void OnSuccess() {
                outcome.add("printed");
            }

            @Override
            public void OnFail(String msg, String resultCode) {
                outcome.add(msg);
            }
        };
    }

    @Test
    public void updateAidKeepsTheBuiltInAidsInTheAidFile() throws Exception {
        // An arbitrary entry is passed, yet the update succeeds and the built-in AIDs are still
        // found in aid.dat.
        device().updateAID(Arrays.asList("ignored"), paramsListener());
        assertEquals("ok", outcome.poll());
        String file = RuntimeEnvironment.getApplication().getFileStreamPath("aid.dat").getAbsolutePath();
        // Re-initialising the manager on the written file makes find read what the block stored.
        AidParameterManager.getInstance().init(file);
        assertNotNull(AidParameterManager.getInstance().find(hex("A000000333010101")));
        assertNotNull(AidParameterManager.getInstance().find(hex("A0000000031010")));
    }

    @Test
    public void updateRidKeepsTheCaKeyAndRefusesAKeyWithoutModulus() throws Exception {
        IDeviceBlock device = device();
        device.updateRID(Arrays.asList(CAPK), paramsListener());
        assertEquals("ok", outcome.poll());
        String file = RuntimeEnvironment.getApplication().getFileStreamPath("capkey.dat").getAbsolutePath();
        PublicKeyParameterManager.getInstance().init(file);
        assertNotNull(PublicKeyParameterManager.getInstance().find(
                PublicKeyParameterManager.makeParameterId(hex("A000000333"), (byte) 8)));

        // This record lacks the modulus tag, so the update fails with "更新RID失败".
        device.updateRID(Arrays.asList("9F0605A0000003339F220109DF040103"), paramsListener());
        assertEquals("更新RID失败", outcome.poll());
    }

    @Test
    public void reloadingTheMasterKeyFormatsAwayTheOldWorkKeys() throws Exception {
        IDeviceBlock device = device();
        signIn(device);
        // The master key is reloaded after sign-in; the later null MAC shows the earlier work keys
        // no longer exist.
        device.loadMainKey("0170", TMK, new OnMainKeyLoadListener() {
            @Override
            public void OnSuccess() {
                outcome.add("ok");
            }

            @Override
            public void OnError(String msg) {
                outcome.add(msg);
            }
        });
        assertEquals("ok", outcome.poll());
        assertNull(device.calMac(new com.qd.qdcode.payment.cardChannel.pos8583.Pos8583("0200"), "0170"));
    }

    @Test
    public void paymentSlipPrintsBothCopies() throws Exception {
        Printer.clearPage();
        // Type 0 prints the parts before and after the separator as separate copies; printing can
        // take time, so the poll waits up to 10 seconds.
        device().print("MERCHANT COPY" + SEPARATOR + "CARDHOLDER COPY", null, 0, printListener());
        assertEquals("printed", outcome.poll(10, TimeUnit.SECONDS));
        String page = Printer.getPage();
        // The page text is the assertion message, so a failure shows what was printed.
        assertTrue(page, page.indexOf("MERCHANT COPY") < page.indexOf("CARDHOLDER COPY"));
    }

    @Test
    public void paymentSlipWithOnePartPrintsOneCopyAndSucceeds() throws Exception {
        Printer.clearPage();
        device().print("ONLY COPY" + SEPARATOR, null, 0, printListener());
        assertEquals("printed", outcome.poll(10, TimeUnit.SECONDS));
        // With an empty part after the separator, only one copy is printed, followed by four line
        // feeds.
        assertEquals("ONLY COPY\n\n\n\n", Printer.getPage());
    }

    @Test
    public void customTextIsPrintedAndCut() throws Exception {
        Printer.clearPage();
        device().print("Thank you", null, 1, printListener());
        assertEquals("printed", outcome.poll(10, TimeUnit.SECONDS));
        // Type 1 wraps the text in four feeds on each side and ends with a form feed for the cut.
        assertEquals("\n\n\n\nThank you\n\n\n\n\f", Printer.getPage());
    }
}
