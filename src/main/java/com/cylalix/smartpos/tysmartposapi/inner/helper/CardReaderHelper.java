/*
 * Combines the security-chip DeviceApi and the service-side TerminalApi behind one singleton for
 * card reading. It opens and closes reader channels, reads magnetic stripe data, exchanges
 * contact, contactless and PSAM APDUs, and performs Mifare block and value operations. Mifare
 * calls depend on order: verifyKey must succeed first, because it stores in mKeyAB the key type
 * that every later read, write and value call passes along. The static cardAtr holds the last ATR
 * written from outside, and getAtr reads it back as hex.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

/**
 * 读卡辅助类：读卡通道开关、寻卡监听、磁条卡数据及 IC/非接/PSAM/Mifare 卡操作，均经安全芯片
 */
public class CardReaderHelper {

    /**
     * 最近一次寻到卡片的 ATR（由服务监听写入）
     */
    public static final CardAtr cardAtr = new CardAtr();

    private static CardReaderHelper mCardReaderHelper;
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    /**
     * 最近一次 Mifare 认证通过的密钥类型：0x01 A 密钥，0x02 B 密钥
     */
    private byte mKeyAB;

    private CardReaderHelper(DeviceApi deviceApi, TerminalApi terminalApi) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance and
     * ignore them.
     */
    public static synchronized CardReaderHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mCardReaderHelper == null) {
            mCardReaderHelper = new CardReaderHelper(deviceApi, terminalApi);
        }
        return mCardReaderHelper;
    }

    public void setCardSearchedListener(TYCardSearchedListener listener) {
        mTerminalApi.setCardSearchedListener(listener);
    }

    /**
     * 打开所选读卡通道，全部打开成功才返回 true
     */
    public boolean openReader(boolean msr, boolean ic, boolean rf) {
        // Only openReader and closeReader check for a null DeviceApi. The other methods call it
        // directly.
        if (mDeviceApi == null) {
            return false;
        }
        // ok starts true, so a call with all three flags false returns true without touching the
        // chip.
        boolean ok = true;
        if (msr) {
            ok = isOk(mDeviceApi.openMsc());
        }
        if (ic) {
            // The channel call sits on the left of &&, so each selected channel is still opened
            // after an earlier failure. If MSR fails and IC succeeds, IC stays open and the result
            // is false.
            ok = isOk(mDeviceApi.openIC()) && ok;
        }
        if (rf) {
            ok = isOk(mDeviceApi.openNFC()) && ok;
        }
        return ok;
    }

    public boolean closeReader(boolean msr, boolean ic, boolean rf) {
        if (mDeviceApi == null) {
            return false;
        }
        boolean ok = true;
        if (msr) {
            // Uses the same evaluation order as openReader: each selected channel is closed even
            // if an earlier close failed.
            ok = isOk(mDeviceApi.closeMsc());
        }
        if (ic) {
            ok = isOk(mDeviceApi.closeIC()) && ok;
        }
        if (rf) {
            ok = isOk(mDeviceApi.closeNFC()) && ok;
        }
        return ok;
    }

    /**
     * A reply counts as success only when its data is Boolean.TRUE. A null reply or any other data
     * type is a failure, whatever the status code.
     */
    private boolean isOk(CommandResponseData data) {
        return data != null && Boolean.TRUE.equals(data.getData());
    }

    /**
     * Returns the hex form of the ATR last stored through CardAtr.setAtr.
     */
    public String getAtr() {
        return GPMethods.bytesToHexString(cardAtr.atr);
    }

    public boolean isTrackEncrypt(boolean isEncrypt) {
        return mDeviceApi.isTrackEncrypt(isEncrypt);
    }

    public CardInfo subCommonGetMscData() {
        return mDeviceApi.getMscData();
    }

    public CardInfo subCommonGetMscData(int keyIndex) {
        return mDeviceApi.getMscDataEx(keyIndex);
    }

    /**
     * This overload hands null to DeviceApi in place of a key index; the overload below passes an
     * explicit index.
     */
    public CommandResponseData subCommonEncTrack2Data(String track2) {
        return mDeviceApi.encryptTrack2Data(null, track2);
    }

    public CommandResponseData subCommonEncTrack2Data(int keyIndex, String track2) {
        return mDeviceApi.encryptTrack2Data(keyIndex, track2);
    }

    public CommandResponseData powerOn() {
        return mDeviceApi.icPowerOn((byte) 0x00);
    }

    public CommandResponseData powerOff() {
        return mDeviceApi.icPowerOff((byte) 0x00);
    }

    public CommandResponseData isCardExists() {
        return mDeviceApi.isCardExists((byte) 0x01);
    }

    public CommandResponseData halt() {
        return mDeviceApi.nfcHalt();
    }

    public CommandResponseData active() {
        return mDeviceApi.nfcActive();
    }

    public CommandResponseData isRfCardExists() {
        return mDeviceApi.getRfCardATR();
    }

    public CommandResponseData transmitIC(byte[] data) {
        return mDeviceApi.transmitIC(data);
    }

    public CommandResponseData transmitRF(byte[] data) {
        return mDeviceApi.transmitRF(data);
    }

    public CommandResponseData openPSAMCard(int id) {
        return mDeviceApi.openPSAMCard(id);
    }

    public CommandResponseData closePSAMCard(int id) {
        return mDeviceApi.closePSAMCard(id);
    }

    public CommandResponseData transmitPSAM(int id, byte[] data) {
        return mDeviceApi.transmitPSAM(id, data);
    }

    /**
     * Mifare 扇区认证，keyType 0 为 A 密钥，1 为 B 密钥；认证的是扇区首块
     */
    public CommandResponseData verifyKey(int sector, byte[] key, int keyType) {
        // keyType 0 maps to 0x0A, and any other value, not only 1, maps to 0x0B. The block sent is
        // sector * 4, so sector 3 authenticates block 12.
        byte keyAB = keyType == 0 ? (byte) 0x0A : (byte) 0x0B;
        CommandResponseData res = mDeviceApi.verifyKey((byte) (sector * 4), keyAB, key);
        // mKeyAB changes only on status 0x9000. A failed attempt leaves the previous key type in
        // place for later block calls.
        if (res != null && res.getStatusCode() == 0x9000) {
            mKeyAB = keyType == 0 ? (byte) 0x01 : (byte) 0x02;
        }
        return res;
    }

    public CommandResponseData readBlock(int sector, int block) {
        // Uses the key type from the last successful verifyKey, or 0 if none has succeeded yet.
        return mDeviceApi.readBlock(blockNo(sector, block), mKeyAB);
    }

    public CommandResponseData writeBlock(int sector, int block, byte[] data) {
        return mDeviceApi.writeBlock(blockNo(sector, block), mKeyAB, data);
    }

    public CommandResponseData readValue(int sector, int block) {
        return mDeviceApi.readValue(blockNo(sector, block), mKeyAB);
    }

    public CommandResponseData writeValue(int sector, int block, byte[] value) {
        return mDeviceApi.writeValue(blockNo(sector, block), mKeyAB, value);
    }

    public CommandResponseData increaseValue(int sector, int block, int value) {
        return mDeviceApi.increaseValue(blockNo(sector, block), mKeyAB, valueBytes(value));
    }

    public CommandResponseData decreaseValue(int sector, int block, int value) {
        return mDeviceApi.decreaseValue(blockNo(sector, block), mKeyAB, valueBytes(value));
    }

    public CommandResponseData readMifareUltralightCard(int blockIndex) {
        return mDeviceApi.readMifareUltralightCard((byte) blockIndex);
    }

    public CommandResponseData writeMifareUltralightCard(int blockIndex, byte[] data) {
        return mDeviceApi.writeMifareUltralightCard((byte) blockIndex, data);
    }

    /**
     * Assumes four blocks per sector, so sector 2, block 3 gives 11. The byte cast keeps only the
     * low 8 bits, so sector 64, block 0 (256) wraps to 0.
     */
    private byte blockNo(int sector, int block) {
        return (byte) (sector * 4 + block);
    }

    /**
     * 金额按小端 4 字节
     */
    private byte[] valueBytes(int value) {
        // For example, 1000 (0x3E8) becomes E8 03 00 00. Negative values keep their
        // two's-complement bytes.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * 卡片 ATR
     */
    public static class CardAtr {

        /**
         * volatile, so a reference written on one thread is seen by getAtr on another. The array
         * itself is stored, not copied.
         */
        private volatile byte[] atr;

        public void setAtr(byte[] atr) {
            this.atr = atr;
        }
    }
}
