/*
 * Declares the card reader interface. readCard reports through CardReaderListener and returns a
 * CardInfo. Below it sits a lower-level set of calls to search, power, activate and transmit for
 * contact, contactless and PSAM cards. There are also sector, block and value operations for
 * memory cards. Plain actions return an int status, while calls that also produce data return
 * OperationResult.
 */
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

import com.cylalix.smartpos.tysmartposapi.OperationResult;

/**
 * 读卡器模块接口
 */
public interface CardReaderDevice {

    void setReadCardConfig(boolean msr, boolean ic, boolean contactlessIc);

    /**
     * The timeout is a Java byte, so its largest value is 127. Amount and trade time are passed as
     * strings, not numbers.
     */
    CardInfo readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout, CardReaderListener listener, Object... otherParams);

    boolean cancelReadCard();

    int startSearchCard(boolean msr, boolean ic, boolean contactlessIc, int timeout);

    String getAtr();

    int stopSearchCard();

    CardInfo getMagCardData();

    CardInfo getMagCardData(int keyIndex);

    boolean isTrackEncrypt(boolean isEncrypt);

    OperationResult powerOn();

    int powerOff();

    int halt();

    int active();

    int isCardExists();

    int isRfCardExists();

    OperationResult transmitIC(byte[] data);

    OperationResult transmitRF(byte[] data);

    int openPSAMCard(int id);

    int closePSAMCard(int id);

    OperationResult transmitPSAM(int id, byte[] data);

    int verifyKeyA(int sectorIndex, byte[] key);

    int verifyKeyB(int sectorIndex, byte[] key);

    OperationResult readBlock(int sectorIndex, int blockOfSector);

    int writeBlock(int sectorIndex, int blockOfSector, byte[] buffer);

    /**
     * Value operations use the same addressing as readBlock and writeBlock: a sector index plus a
     * block index within that sector.
     */
    int writeValue(int sectorIndex, int blockOfSector, byte[] money);

    OperationResult readValue(int sectorIndex, int blockOfSector);

    int increaseValue(int sectorIndex, int blockOfSector, int value);

    int decreaseValue(int sectorIndex, int blockOfSector, int value);

    OperationResult readMifareUltralightCard(int blockIndex);

    int writeMifareUltralightCard(int blockIndex, byte[] data);
}
