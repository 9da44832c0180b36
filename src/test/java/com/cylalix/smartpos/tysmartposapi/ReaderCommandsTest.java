/*
 * Checks card reader commands through ITYSmartPosApi against the shared secure element. setUp
 * removes inserted cards and the presented tag, so most tests first see a command fail with no
 * card, then succeed once the card is in place. PSAM slots 1 and 4 hold cards under different
 * keys, and each test recomputes the expected answer with des3.
 */
package com.cylalix.smartpos.tysmartposapi;

import static com.cylalix.smartpos.service.P30Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cylalix.smartpos.service.EmvCard;
import com.cylalix.smartpos.service.MifareCard;
import com.cylalix.smartpos.service.PosServiceHost;
import com.cylalix.smartpos.service.PsamCard;
import com.cylalix.smartpos.service.SecureElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Card reader commands through ITYSmartPosApi on the secure element stand-in: IC power and
 * presence, contactless halt/activate, PSAM slots, Mifare Classic and Ultralight.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {

    private static final String SAM_KEY = "00112233445566778899AABBCCDDEEFF";

    private ITYSmartPosApi api;
    private SecureElement se;

    @Before
    public void setUp() {
        api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        se = PosServiceHost.get().secureElement();
        se.removeCards();
        // Presenting a null tag clears any tag left from another test.
        se.presentTag(null, 0);
    }

    @Test
    public void icCardPowerAndPresence() {
        // With no card inserted, powerOn gives a non-zero status.
        assertNotEquals(0, api.powerOn().getStatusCode());
        EmvCard card = card();
        se.insert(card);
        OperationResult on = api.powerOn();
        assertEquals(0, on.getStatusCode());
        // The power-on data is the card's ATR in hex.
        assertEquals(hex(card.getAtr()), on.getData().toUpperCase());
        // the closed IC channel answers 6A81: the SDK opens it and asks again
        assertEquals(0, api.isCardExists());
        assertEquals(0, api.powerOff());
        se.removeCards();
        // After the card is removed the presence check fails.
        assertNotEquals(0, api.isCardExists());
    }

    @Test
    public void contactlessCardIsHaltedAndActivated() {
        assertNotEquals(0, api.isRfCardExists());
        se.tap(card());
        assertEquals(0, api.isRfCardExists());
        // A halted card reads as absent until active wakes it.
        assertEquals(0, api.halt());
        assertNotEquals(0, api.isRfCardExists());
        assertEquals(0, api.active());
        assertEquals(0, api.isRfCardExists());
    }

    @Test
    public void psamSlotsAnswerThroughTheSecureElementAndTheModemSocket() {
        // Slot 1 holds a PSAM keyed with SAM_KEY; slot 4 holds one keyed with TK.
        se.insertSam(1, new PsamCard(SAM_KEY));
        se.insertSam(4, new PsamCard(TK));
        byte[] block = bytes("1122334455667788");
        // Command header 80FA000008 followed by the 8-byte block; the card answers the block
        // encrypted under its key, then 9000.
        byte[] desCommand = bytes("80FA000008" + "1122334455667788");
        // Fails before the slot is opened.
        assertNotEquals(0, api.transmitPSAM(1, desCommand).getStatusCode());
        assertEquals(0, api.openPSAMCard(1));
        assertEquals(hex(des3(SAM_KEY, block, true)) + "9000", api.transmitPSAM(1, desCommand).getData().toUpperCase());
        assertEquals(0, api.closePSAMCard(1));
        // slots 3 and 4: AT commands on the modem's socket, the APDU as text
        assertEquals(0, api.openPSAMCard(4));
        // Slot 4 takes the APDU as ASCII text.
        OperationResult r = api.transmitPSAM(4, "80FA0000081122334455667788".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, r.getStatusCode());
        // The answer is text holding the quoted hex result and 9000; the message shows the whole
        // answer if the check fails.
        assertTrue(r.getData(), r.getData().contains("\"" + hex(des3(TK, block, true)) + "9000\""));
        assertEquals(0, api.closePSAMCard(4));
        // Slot 3 has no card, so opening it returns 1.
        assertEquals(1, api.openPSAMCard(3));
    }

    @Test
    public void mifareClassicSectorIsReadWrittenAndCountsValues() {
        se.presentMifare(new MifareCard(bytes("A1B2C3D4")));
        // Reading before authentication fails.
        assertNotEquals(0, api.readBlock(1, 0).getStatusCode());
        // Authenticates sector 1 with key A of six FF bytes.
        assertEquals(0, api.verifyKeyA(1, bytes("FFFFFFFFFFFF")));
        assertEquals(0, api.writeBlock(1, 0, bytes("00112233445566778899AABBCCDDEEFF")));
        assertEquals("00112233445566778899aabbccddeeff", api.readBlock(1, 0).getData().toLowerCase());
        // Writes 100 as a little-endian 4-byte value.
        assertEquals(0, api.writeValue(1, 1, new byte[]{100, 0, 0, 0}));
        assertEquals(0, api.increaseValue(1, 1, 50));
        assertEquals(0, api.decreaseValue(1, 1, 30));
        // 100 + 50 - 30 = 120 = 0x78, read back as little-endian "78000000".
        assertEquals("78000000", api.readValue(1, 1).getData());
        // a wrong key B closes the sector
        assertNotEquals(0, api.verifyKeyB(1, bytes("000000000000")));
        assertNotEquals(0, api.readBlock(1, 0).getStatusCode());
    }

    @Test
    public void ultralightPagesAreReadAndWritten() {
        // Presents a tag with a 7-byte UID and 16 as its size.
        se.presentTag(bytes("04112233445566"), 16);
        assertEquals(0, api.writeMifareUltralightCard(4, bytes("CAFEBABE")));
        assertEquals(0, api.writeMifareUltralightCard(5, bytes("01020304")));
        // Reading page 4 returns 16 bytes, pages 4 to 7: the two written pages, then zeros for
        // pages 6 and 7.
        assertEquals("cafebabe01020304" + "0000000000000000", api.readMifareUltralightCard(4).getData().toLowerCase());
        // Writing page 0 is refused.
        assertNotEquals(0, api.writeMifareUltralightCard(0, bytes("00000000")));
    }
}
