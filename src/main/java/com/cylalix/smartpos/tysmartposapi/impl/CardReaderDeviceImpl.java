/*
 * Gives callers one object for the terminal's card reader: magnetic stripe, contact IC,
 * contactless, PSAM slots and Mifare block and value commands. Most operations pass through to
 * CardReaderHelper and translate its CommandResponseData: status 0x9000 becomes 0 and any other
 * status is returned unchanged. When no response arrives, int methods return 1 and OperationResult
 * methods return the object as it was built. Card detection is asynchronous. startSearchCard and
 * readCardInfo install a MyCardSearchedListener, open the reader, then poll the volatile
 * mCardFound and mIsReadCardCanceled flags every 10 ms until a card is found, the search is
 * cancelled or it times out, while the listener fills the shared mCardInfo. PSAM slots 3 and 4
 * bypass the helper and send AT command strings over an abstract local socket.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 *     CardReaderDevice实现类
 */
public class CardReaderDeviceImpl extends BasePos implements CardReaderDevice {

    private static final String TAG = "CardReaderDeviceImpl";

    /**
     * All three interfaces start enabled. setReadCardConfig changes these flags, and only
     * readCardInfo reads them when it opens and closes the reader; startSearchCard takes its own
     * flags instead.
     */
    private boolean mAllowMsr = true;
    private boolean mAllowIc = true;
    private boolean mAllowRf = true;

    /**
     * The shared result record. Each startSearchCard and readCardInfo call replaces it, the
     * MyCardSearchedListener callbacks write the card type and status into it, and the
     * getMagCardData methods add track data to whichever instance is current.
     */
    private CardInfo mCardInfo;
    /**
     * Volatile because the polling loops read it while cancelReadCard, stopSearchCard and
     * readCardInfo write it. While it is true, every wait loop in this class exits on its next
     * pass.
     */
    private volatile boolean mIsReadCardCanceled = false;
    /**
     * Only the listener callbacks set this, under cardDetectLock, so the first detected card wins.
     * It is cleared at the start of each search.
     */
    private volatile boolean mCardFound = false;
    /**
     * Each cancelReadCard call increments this. readCardInfo takes a snapshot of it so it can tell
     * whether a cancel arrived while it was reopening the reader.
     */
    private volatile int mCancelCount = 0;

    /**
     * Serialises the three listener callbacks so that the check and set of mCardFound happens once
     * per search.
     */
    private final Object cardDetectLock = new Object();
    private static CardReaderDeviceImpl cardReaderDevice;
    private final CardReaderHelper mCardReaderHelper;
    private final EmvHelper mEmvHelper;

    /**
     * Read timeout in milliseconds for the reply from the PSAM socket.
     */
    private final int TIME_OUT = 10 * 1000;
    /**
     * Index placed in the AT command string: 0 is used for slot 3 and 1 for slot 4.
     */
    private final int PHONE_ID_FIRST = 0;
    private final int PHONE_ID_SECOND = 1;

    // PSAM卡操作参数
    private final String CMD_PARAM = "miscserver";
    /**
     * Example: getAtCmd("AT+SPBPSAP=1", 0) formats to "miscserver sendAt 0 AT+SPBPSAP=1".
     */
    private final String CMD_FORMAT = "%s sendAt %d %s";
    /**
     * transmitPSAM appends the caller's data to this prefix after decoding it as UTF-8 text.
     */
    private final String CMD_TRANS = "AT+CSIM=";
    /**
     * openPSAMCard sends this for slots 3 and 4, and closePSAMCard sends CMD_EXIT. Either call
     * succeeds only when the reply text contains "OK".
     */
    private final String CMD_SET = "AT+SPBPSAP=1";
    private final String CMD_EXIT = "AT+SPBPSAP=0";
    /**
     * Name in the abstract local socket namespace, not a filesystem path.
     */
    private final String SOCKET_NAME = "hidl_common_socket";

    /**
     * Checks the field twice, the second time under the class lock, so that concurrent first calls
     * construct only one instance.
     */
    public static CardReaderDeviceImpl getInstance() {
        if (cardReaderDevice == null) {
            synchronized (CardReaderDeviceImpl.class) {
                if (cardReaderDevice == null) {
                    cardReaderDevice = new CardReaderDeviceImpl();
                }
            }
        }
        return cardReaderDevice;
    }

    /**
     * Private so that instances come only from getInstance. Both helpers are obtained with the
     * device and terminal APIs that BasePos provides.
     */
    private CardReaderDeviceImpl() {
        mCardReaderHelper = CardReaderHelper.getInstance(getDeviceApi(), getTerminalApi());
        mEmvHelper = EmvHelper.getInstance(getDeviceApi(), getTerminalApi(), getContext());
    }

    @Override
    public void setReadCardConfig(boolean msr, boolean ic, boolean contactlessIc) {
        this.mAllowMsr = msr;
        this.mAllowIc = ic;
        this.mAllowRf = contactlessIc;
    }

    @Override
    public CardInfo readCard(String amount, String tradeTime, byte tradeType, byte swipeTimeout,
                             CardReaderListener listener, Object... otherParams) {
        // Blocks until a card is read, the read is cancelled or it times out; see readCardInfo. If
        // otherParams[0] is an Integer, it selects the key index for track data.
        return readCardInfo(amount, tradeTime, tradeType, swipeTimeout, listener, otherParams);
    }

    @Override
    public boolean cancelReadCard() {
        // mCancelCount is incremented before the flag is set, so a readCardInfo that is reopening
        // the reader still sees this cancel even though it clears the flag afterwards. Closing all
        // three interfaces also stops detection. Returns true even when there is no helper, and
        // false only if an exception is thrown.
        try {
            if (mCardReaderHelper != null) {
                mCancelCount++;
                mIsReadCardCanceled = true;
                mCardReaderHelper.closeReader(true, true, true);
            }
            return true;

        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    @Override
    public int startSearchCard(boolean msr, boolean ic, boolean contactlessIc, int timeout) {
        // A new CardInfo and a new listener are installed, and both flags are cleared before
        // openReader. A detection reported as soon as the reader opens is therefore kept rather
        // than wiped.
        mCardInfo = new CardInfo();
        if (mCardReaderHelper != null) {
            mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());
        }
        mCardFound = false;
        mIsReadCardCanceled = false;
        if (mCardReaderHelper != null) {
            mCardReaderHelper.openReader(msr, ic, contactlessIc);
        }
        // Uses elapsedRealtime, so wall-clock changes do not move the deadline. timeout is in
        // seconds: 30 gives a limit of 30000 ms. A timeout of zero or less waits until a card is
        // found or the search is cancelled.
        long startTime = SystemClock.elapsedRealtime();
        while (true) {
            long endTime = SystemClock.elapsedRealtime();
            // Returns 48 on timeout. This check runs before the card check, so a card found at the
            // deadline is still reported as a timeout.
            if (timeout > 0) {
                if (endTime - startTime >= timeout * 1000) {
                    // 寻卡超时
                    return 48;
                }
            }
            // The card check comes before the cancel check, so when both are set the card result
            // wins and checkCardStatus turns its type and status into the return code.
            if (mCardFound) {
                return checkCardStatus(mCardInfo.getCardType(), mCardInfo.getCardStatus());
            }
            if (mIsReadCardCanceled) {
                // 寻卡取消
                return 64;
            }
            try {
                // Polls every 10 ms. An interrupt is only logged and the loop continues, so only a
                // card, a cancel or the timeout ends it.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getAtr() {
        if (mCardReaderHelper != null) {
            // Returns null when there is no helper.
            return mCardReaderHelper.getAtr();
        }
        return null;
    }

    @Override
    public int stopSearchCard() {
        // Sets the cancel flag first, so a running wait loop stops, then closes every interface.
        // Returns 0 only when the helper reports a successful close. mCancelCount is left
        // unchanged, so readCardInfo's reopen step does not count this as a cancel.
        mIsReadCardCanceled = true;
        // 0表示关闭读卡器成功，1表示失败
        return (mCardReaderHelper != null && mCardReaderHelper.closeReader(true, true, true)) ? 0 : 1;
    }

    @Override
    public CardInfo getMagCardData() {
        // Writes into the mCardInfo left by the latest search instead of creating a new one, so
        // fields already set there, such as the card type, are kept. A failure is marked
        // "01"/"04". On success the card number, expiry, track fields and service code are copied
        // and the record is marked "00"/"00". The inner model CardInfo is a different class from
        // the public one.
        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo cardInfo = null;
        if (mCardReaderHelper != null) {
            cardInfo = mCardReaderHelper.subCommonGetMscData();
        }
        if (cardInfo == null || cardInfo.getCardNumber() == null) {
            TYLog.e(TAG, "磁条卡信息读取失败");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("04");
        } else {
            TYLog.d(TAG, "成功获取磁条卡数据");
            mCardInfo.setCardNo(cardInfo.getCardNumber());
            mCardInfo.setCardValidThru(cardInfo.getExpiryDate());
            mCardInfo.setEncTrack1(cardInfo.getEncTrack1Ex());
            mCardInfo.setEncTrack2(cardInfo.getEncTrack2Ex());
            mCardInfo.setEncTrack3(cardInfo.getEncTrack3Ex());
            mCardInfo.setResponseCode("00");
            mCardInfo.setResponseStatus("00");
            mCardInfo.setServiceCode(cardInfo.getServiceCode());
        }
        return mCardInfo;
    }

    @Override
    public CardInfo getMagCardData(int keyIndex) {
        // Same as the method above, but passes keyIndex on to the helper. readCardInfo calls the
        // helper's keyed variant when its first extra argument is an Integer.
        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo cardInfo = null;
        if (mCardReaderHelper != null) {
            cardInfo = mCardReaderHelper.subCommonGetMscData(keyIndex);
        }
        if (cardInfo == null || cardInfo.getCardNumber() == null) {
            TYLog.e(TAG, "磁条卡信息读取失败");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("04");
        } else {
            TYLog.d(TAG, "成功获取磁条卡数据");
            mCardInfo.setCardNo(cardInfo.getCardNumber());
            mCardInfo.setCardValidThru(cardInfo.getExpiryDate());
            mCardInfo.setEncTrack1(cardInfo.getEncTrack1Ex());
            mCardInfo.setEncTrack2(cardInfo.getEncTrack2Ex());
            mCardInfo.setEncTrack3(cardInfo.getEncTrack3Ex());
            mCardInfo.setResponseCode("00");
            mCardInfo.setResponseStatus("00");
            mCardInfo.setServiceCode(cardInfo.getServiceCode());
        }
        return mCardInfo;
    }

    @Override
    public boolean isTrackEncrypt(boolean isEncrypt) {
        // Returns false when there is no helper; otherwise returns whatever the helper answers.
        boolean result = false;
        if (mCardReaderHelper != null) {
            result = mCardReaderHelper.isTrackEncrypt(isEncrypt);
        }
        return result;
    }

    @Override
    public OperationResult powerOn() {
        // On 0x9000 the ATR string becomes the data and the status is 0. Any other status is
        // copied as it is, and when no response arrives the result is returned untouched.
        OperationResult operationResult = new OperationResult();
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.powerOn();
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                String atr = (String) responseData.getData();
                TYLog.d(TAG, "atr = " + atr);
                operationResult.setStatusCode(0);
                operationResult.setData(atr);
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int powerOff() {
        // The int mapping shared by most methods below: 1 when there is no response, 0 for 0x9000,
        // otherwise the raw status.
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.powerOff();
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int halt() {
        // Same status mapping as powerOff.
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.halt();
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int active() {
        // Same status mapping as powerOff.
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.active();
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int isCardExists() {
        // If the first check returns 27265, only the contact interface is opened, the check is
        // repeated, and that interface is closed again. The second result is the one that gets
        // mapped: 27265 followed by 0x9000 returns 0.
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.isCardExists();
            if (responseData != null && responseData.getStatusCode() == 27265) {
                mCardReaderHelper.openReader(false, true, false);
                responseData = mCardReaderHelper.isCardExists();
                mCardReaderHelper.closeReader(false, true, false);
            }
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int isRfCardExists() {
        // Unlike isCardExists, there is no second attempt.
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.isRfCardExists();
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public OperationResult transmitIC(byte[] data) {
        // Null or empty data returns status 2 without calling the helper. On success the data is
        // the helper's reply, cast to String.
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.transmitIC(data);
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) responseData.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public OperationResult transmitRF(byte[] data) {
        // Same checks and mapping as transmitIC, sent on the contactless interface.
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.transmitRF(data);
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) responseData.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * Slots 1 and 2 go through the helper with the usual mapping. Slots 3 and 4 send CMD_SET over
     * the socket and return 0 only when the reply contains "OK", otherwise 1. Any other id returns
     * 2.
     */
    @Override
    public int openPSAMCard(int id) {
        // 卡1/卡2
        if (id == 1 || id == 2) {
            CommandResponseData responseData = null;
            if (mCardReaderHelper != null) {
                responseData = mCardReaderHelper.openPSAMCard(id);
            }
            int response = 1;
            if (responseData != null) {
                int statusCode = responseData.getStatusCode();
                if (statusCode == 0x9000) {
                    response = 0;
                } else {
                    response = statusCode;
                }
            }
            return response;

            // 卡3/卡4
        } else if (id == 3 || id == 4) {
            // operatePSAMCard returns null when the socket exchange fails, and that also returns
            // 1.
            String response = operatePSAMCard(id, CMD_SET);
            if (response != null && response.contains("OK")) {
                return 0;
            }
            return 1;
        } else {
            TYLog.e(TAG, "openPSAMCard param error !");
            return 2;
        }
    }

    /**
     * Mirrors openPSAMCard, sending CMD_EXIT for slots 3 and 4.
     */
    @Override
    public int closePSAMCard(int id) {
        // 卡1/卡2
        if (id == 1 || id == 2) {
            CommandResponseData responseData = null;
            if (mCardReaderHelper != null) {
                responseData = mCardReaderHelper.closePSAMCard(id);
            }
            int response = 1;
            if (responseData != null) {
                int statusCode = responseData.getStatusCode();
                if (statusCode == 0x9000) {
                    response = 0;
                } else {
                    response = statusCode;
                }
            }
            return response;

            // 卡3/卡4
        } else if (id == 3 || id == 4) {
            String response = operatePSAMCard(id, CMD_EXIT);
            if (response != null && response.contains("OK")) {
                return 0;
            }
            return 1;
        } else {
            TYLog.e(TAG, "closePSAMCard param error !");
            return 2;
        }
    }

    /**
     * The data check comes first, so null or empty data returns 2 whatever the id.
     */
    @Override
    public OperationResult transmitPSAM(int id, byte[] data) {
        OperationResult operationResult = new OperationResult();
        if (data == null || data.length == 0) {
            TYLog.e(TAG, "transmitPSAM param error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        // 卡3/卡4
        if (id == 3 || id == 4) {
            // The bytes are treated as command text, not sent as raw binary. Example: data holding
            // the characters "00A40000" for slot 3 becomes "miscserver sendAt 0 AT+CSIM=00A40000".
            String inputString = new String(data, StandardCharsets.UTF_8);
            TYLog.d(TAG, "dataStr = " + inputString);
            String response = operatePSAMCard(id, CMD_TRANS + inputString);
            if (response != null && response.contains("OK")) {
                operationResult.setStatusCode(0);
            } else {
                operationResult.setStatusCode(1);
            }
            // The raw reply is returned even when the status is 1. It is null if the socket
            // exchange failed.
            operationResult.setData(response);
            return operationResult;

            // 卡1/卡2
        } else if (id == 1 || id == 2) {
            // Slots 1 and 2 use the helper and the usual 0x9000 mapping.
            CommandResponseData responseData = null;
            if (mCardReaderHelper != null) {
                responseData = mCardReaderHelper.transmitPSAM(id, data);
            }
            if (responseData != null) {
                int statusCode = responseData.getStatusCode();
                if (statusCode == 0x9000) {
                    operationResult.setStatusCode(0);
                    operationResult.setData((String) responseData.getData());
                } else {
                    operationResult.setStatusCode(statusCode);
                }
            }
        } else {
            TYLog.e(TAG, "transmitPSAM param error !");
            operationResult.setStatusCode(2);
        }
        return operationResult;
    }

    @Override
    public int verifyKeyA(int sectorIndex, byte[] key) {
        // A negative sector or a null or empty key returns 2 before any card access.
        if (sectorIndex < 0 || key == null || key.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            // 0表示密钥A
            responseData = mCardReaderHelper.verifyKey(sectorIndex, key, 0);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int verifyKeyB(int sectorIndex, byte[] key) {
        // Same checks as verifyKeyA. The helper's third argument is 1 here instead of 0.
        if (sectorIndex < 0 || key == null || key.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            // 1表示密钥B
            responseData = mCardReaderHelper.verifyKey(sectorIndex, key, 1);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public OperationResult readBlock(int sectorIndex, int blockOfSector) {
        OperationResult operationResult = new OperationResult();
        // Only negative indexes are rejected here.
        if (sectorIndex < 0 || blockOfSector < 0) {
            TYLog.e(TAG, "readBlock params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.readBlock(sectorIndex, blockOfSector);
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) responseData.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int writeBlock(int sectorIndex, int blockOfSector, byte[] buffer) {
        // Negative indexes or a null or empty buffer return 2. Otherwise the buffer is forwarded
        // as given.
        if (sectorIndex < 0 || blockOfSector < 0 || buffer == null || buffer.length == 0) {
            TYLog.e(TAG, "writeBlock params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.writeBlock(sectorIndex, blockOfSector, buffer);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int writeValue(int sectorIndex, int blockOfSector, byte[] money) {
        // The money bytes are forwarded unchanged, and the usual status mapping applies.
        if (sectorIndex < 0 || blockOfSector < 0 || money == null || money.length == 0) {
            TYLog.e(TAG, "writeValue params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.writeValue(sectorIndex, blockOfSector, money);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public OperationResult readValue(int sectorIndex, int blockOfSector) {
        OperationResult operationResult = new OperationResult();
        // Only negative indexes are rejected. On success the data is the helper's reply string.
        if (sectorIndex < 0 || blockOfSector < 0) {
            TYLog.e(TAG, "readValue params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.readValue(sectorIndex, blockOfSector);
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) responseData.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int increaseValue(int sectorIndex, int blockOfSector, int value) {
        // A negative value returns 2, while zero passes through to the helper.
        if (sectorIndex < 0 || blockOfSector < 0 || value < 0) {
            TYLog.e(TAG, "increaseValue params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.increaseValue(sectorIndex, blockOfSector, value);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public int decreaseValue(int sectorIndex, int blockOfSector, int value) {
        // The amount must not be negative: the direction comes from the method, not from the sign
        // of value.
        if (sectorIndex < 0 || blockOfSector < 0 || value < 0) {
            TYLog.e(TAG, "decreaseValue params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.decreaseValue(sectorIndex, blockOfSector, value);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    @Override
    public OperationResult readMifareUltralightCard(int blockIndex) {
        OperationResult operationResult = new OperationResult();
        // Only negative block indexes are rejected.
        if (blockIndex < 0) {
            TYLog.e(TAG, "readMifareUltralightCard params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.readMifareUltralightCard(blockIndex);
        }
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) responseData.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    @Override
    public int writeMifareUltralightCard(int blockIndex, byte[] data) {
        // A negative index or empty data returns 2.
        if (blockIndex < 0 || data == null || data.length == 0) {
            TYLog.e(TAG, "writeMifareUltralightCard params error !");
            return 2;
        }
        CommandResponseData responseData = null;
        if (mCardReaderHelper != null) {
            responseData = mCardReaderHelper.writeMifareUltralightCard(blockIndex, data);
        }
        int response = 1;
        if (responseData != null) {
            int statusCode = responseData.getStatusCode();
            if (statusCode == 0x9000) {
                response = 0;
            } else {
                response = statusCode;
            }
        }
        return response;
    }

    /**
     * 对psam卡的操作，具体cmd命令根据ID的不同而不同
     *
     * @param slotIndex 卡3或者卡4的ID
     * @param cmd psam卡的命令
     */
    private String operatePSAMCard(int slotIndex, String cmd) {
        // Maps slot 3 to index 0 and slot 4 to index 1. Any other slot gives null without opening
        // a socket.
        String psamCmd = null;
        if (slotIndex == 3) {
            psamCmd = getAtCmd(cmd, PHONE_ID_FIRST);
        } else if (slotIndex == 4) {
            psamCmd = getAtCmd(cmd, PHONE_ID_SECOND);
        }

        if (psamCmd == null) {
            Log.e(TAG, "cmd is null, ERROR ID");
            return null;
        }
        return openPSAMCard(SOCKET_NAME, psamCmd);
    }

    /**
     * 拼接发往PSAM的AT指令
     *
     * @param cmd 需要执行的命令
     * @param index 所用卡槽序号，0表示物理卡3，1表示物理卡4
     */
    private String getAtCmd(String cmd, int index) {
        // String.format puts the daemon name, the index and the command in that order.
        return String.format(CMD_FORMAT, CMD_PARAM, index, cmd);
    }

    /**
     * psam卡操作具体实现
     *
     * @param socketName 本地socket的名字
     * @param cmd 发往psam卡的命令
     */
    private String openPSAMCard(String socketName, String cmd) {
        // One request per connection: connect, write the whole command, wait up to TIME_OUT for
        // one read of at most 2048 bytes, then close. Returns null when the connect fails, the
        // peer closes without sending data, or an IOException occurs.
        Log.d(TAG, "cmd = " + cmd);
        LocalSocket sck = new LocalSocket();
        LocalSocketAddress address = new LocalSocketAddress(socketName,
                LocalSocketAddress.Namespace.ABSTRACT);
        String result = null;
        OutputStream oStream = null;
        InputStream iStream = null;
        int count;

        try {
            // When the connect fails, the socket is closed and null is returned before any stream
            // is opened.
            sck.connect(address);
        } catch (IOException ex) {
            Log.e(TAG, "connect to " + socketName + " failed", ex);
            try {
                sck.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        byte[] buf = new byte[2048];
        try {
            Log.d(TAG, "connect " + socketName + " success");
            oStream = sck.getOutputStream();
            iStream = sck.getInputStream();
            oStream.write(cmd.getBytes(StandardCharsets.UTF_8));
            oStream.flush();
            Log.d(TAG, " write cmd and flush done");
            // The timeout is set after the write and before the blocking read, so here it bounds
            // only the read.
            sck.setSoTimeout(TIME_OUT);
            // A single read: the reply is whatever that read returns, at most 2048 bytes.
            count = iStream.read(buf, 0, 2048);
            Log.d(TAG, " result read done");
            if (count != -1) {
                // Copies only the bytes received, so the string does not pick up unused bytes from
                // buf.
                byte[] tmp = new byte[count];
                System.arraycopy(buf, 0, tmp, 0, count);
                result = new String(tmp, StandardCharsets.UTF_8);
            } else {
                Log.e(TAG, " read failed");
            }
            Log.d(TAG, "count = " + count + ", result is: " + result);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path after a successful connect, closing both streams and the socket.
            try {
                if (oStream != null) {
                    oStream.close();
                }
                if (iStream != null) {
                    iStream.close();
                }
                sck.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Log.d(TAG, "handle over");
        return result;
    }

    /**
     * Synchronized, so concurrent readCard calls run one at a time, while cancelReadCard and
     * stopSearchCard are not synchronized and can act during a read. The steps are: check the
     * inputs, restart the reader, wait, branch on the card type, report through onReadCard, then
     * close the reader. Each outcome is both returned and passed to onReadCard.
     */
    private synchronized CardInfo readCardInfo(final String amount, final String time, byte cardType, byte timeOut,
                                               CardReaderListener cardReaderListener, Object... objArgs) {
        mCardInfo = new CardInfo();
        // An amount longer than 12 characters returns "01"/"06", and a time that is not exactly 14
        // characters returns "01"/"07". These returns happen before the listener is called or the
        // reader is touched, and amount and time must not be null.
        if (amount.length() > 12) {
            TYLog.e(TAG, "传入的交易金额长度不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("06");
            return mCardInfo;
        }
        if (time.length() != 14) {
            TYLog.e(TAG, "传入的交易时间不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("07");
            return mCardInfo;
        }
        try {
            // Cleared first, so a card left from an earlier search cannot end this wait at once.
            mCardFound = false;
            // The cancel flag is set before the reader is closed, so any wait loop still running
            // stops, including one in startSearchCard, which then returns 64. The flag is cleared
            // only after the reader has reopened, unless cancelReadCard was called meanwhile.
            int cancelCount = mCancelCount;
            mIsReadCardCanceled = true;
            if (mCardReaderHelper != null) {
                // Closes the configured interfaces first, so the reader restarts from a closed
                // state.
                mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
            }
            if (mCardReaderHelper != null) {
                // A new listener whose callbacks write to the mCardInfo created above.
                mCardReaderHelper.setCardSearchedListener(new MyCardSearchedListener());
            }
            if (mCardReaderHelper != null) {
                // If the reader fails to open, the result is "01"/"08", reported and returned.
                // This path returns before the closing steps at the end of the method.
                if (!mCardReaderHelper.openReader(mAllowMsr, mAllowIc, mAllowRf)) {
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("08");
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                    return mCardInfo;
                }
            }
            // Example: the snapshot is 5, a cancelReadCard during the reopen makes the count 6, so
            // the flag stays true and the loop below exits at once as cancelled.
            mIsReadCardCanceled = cancelCount != mCancelCount;
            // timeOut is a signed byte of seconds, so overTime is at most 127000 ms. Zero or
            // negative values time out on the first pass or the next one. Uses currentTimeMillis,
            // so a wall-clock change shifts the deadline.
            long startTime = System.currentTimeMillis();
            long overTime = timeOut * 1000;
            boolean timeOutFlag = false;
            // Card and cancel are checked before the clock. Once timeOutFlag is set, the next pass
            // exits.
            while (true) {
                if (timeOutFlag) {
                    break;
                }
                if (mCardFound) {
                    break;
                }
                if (mIsReadCardCanceled) {
                    break;
                }
                long endTime = System.currentTimeMillis();
                if (endTime - startTime > overTime) {
                    timeOutFlag = true;
                } else {
                    Thread.sleep(10);
                }
            }
            // After the loop the priority is timeout ("01"/"01"), then cancel ("01"/"02"), then
            // card. If a cancel and a card are both set, the cancel is reported.
            if (timeOutFlag) {
                TYLog.e(TAG, "刷卡超时");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("01");
                if (cardReaderListener != null) {
                    cardReaderListener.onReadCard(mCardInfo);
                }
            } else if (mIsReadCardCanceled) {
                TYLog.e(TAG, "刷卡取消");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("02");
                if (cardReaderListener != null) {
                    cardReaderListener.onReadCard(mCardInfo);
                }
            } else if (mCardFound) {
                // -1 means no key index was given, so the helper's default variants are used.
                int keyIndex = -1;
                if (objArgs != null && objArgs.length > 0) {
                    if (objArgs[0] instanceof Integer) {
                        keyIndex = (Integer) objArgs[0];
                    }
                }
                String foundCardType = mCardInfo.getCardType();
                TYLog.i(TAG, "寻到卡");
                if (cardReaderListener != null) {
                    // onReadCardType reports the type before the details are read. The cancel flag
                    // is checked again afterwards, so a cancel during that callback stops the
                    // read.
                    cardReaderListener.onReadCardType(mCardInfo);
                }
                if (mIsReadCardCanceled) {
                    TYLog.e(TAG, "刷卡取消");
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("02");
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                    return mCardInfo;
                }
                // The listener sets the type codes: "01" for the magnetic stripe, "02" for contact
                // and "03" for contactless. A missing type gives "01"/"03".
                if (foundCardType == null) {
                    TYLog.e(TAG, "获取卡片类型失败");
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("03");
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                } else if (foundCardType.equals("01")) {
                    TYLog.i(TAG, "准备读取磁条卡信息");
                    com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo cardInfo = null;
                    if (mCardReaderHelper != null) {
                        if (keyIndex != -1) {
                            cardInfo = mCardReaderHelper.subCommonGetMscData(keyIndex);
                        } else {
                            cardInfo = mCardReaderHelper.subCommonGetMscData();
                        }
                    }
                    // Same result mapping as getMagCardData.
                    if (cardInfo == null || cardInfo.getCardNumber() == null) {
                        TYLog.e(TAG, "磁条卡信息读取失败");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("04");
                    } else {
                        TYLog.i(TAG, "成功获取磁条卡数据");
                        mCardInfo.setCardNo(cardInfo.getCardNumber());
                        mCardInfo.setCardValidThru(cardInfo.getExpiryDate());
                        mCardInfo.setEncTrack1(cardInfo.getEncTrack1Ex());
                        mCardInfo.setEncTrack2(cardInfo.getEncTrack2Ex());
                        mCardInfo.setEncTrack3(cardInfo.getEncTrack3Ex());
                        mCardInfo.setResponseCode("00");
                        mCardInfo.setResponseStatus("00");
                        mCardInfo.setServiceCode(cardInfo.getServiceCode());
                    }
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                } else if (foundCardType.equals("02") ||
                        foundCardType.equals("03")) {
                    if (foundCardType.equals("02")) {
                        TYLog.i(TAG, "准备读取IC卡信息");
                    } else if (foundCardType.equals("03")) {
                        TYLog.i(TAG, "准备读取非接卡信息");
                    }
                    TYLog.i(TAG, "before process");
                    TYLog.i(TAG, "cardType:" + foundCardType + "\namount:" + amount + "\ntradeTime:" + time);
                    // readCardInfo's cardType parameter carries readCard's tradeType, not the
                    // detected type. The amount must parse as an int: up to 12 characters pass the
                    // earlier check, but non-digits or a value above Integer.MAX_VALUE make
                    // parseInt throw, which ends in "01"/"10".
                    int result = -1;
                    if (mEmvHelper != null) {
                        // 0表示接触IC卡，1表示非接卡
                        int emvCardType =
                                foundCardType.equals("02") ? 0 : 1;
                        result = mEmvHelper.emvProcess(emvCardType, Integer.parseInt(amount), time, cardType);
                    } else {
                        TYLog.e(TAG, "EmvHelper is null!");
                    }
                    TYLog.i(TAG, "emv result:" + result);
                    TYLog.i(TAG, "after process");
                    // emvProcess results 0 and 1 are treated as success. Any other value,
                    // including -1 when there is no EmvHelper, gives "01"/"05".
                    if (result == 0 || result == 1) {
                        byte[] tlvList = null;
                        byte[] tlv57 = null;
                        byte[] tlv24 = null;
                        byte[] track2 = null;
                        byte[] name = null;
                        // These tags are read back from the EMV device after the transaction, and
                        // the list is stored as a hex string through setIcData55.
                        tlvList =
                                getEMVDevice().getTlvList(new int[] {0x9F26,
                                        0x9F37, 0x9F36, 0x82,
                                        0x9F10, 0x95,
                                        0x9F33, 0x9F02,
                                        0x9A, 0x9C,
                                        0x5F2A, 0x9F27,
                                        0x9F1A, 0x9F03});
                        track2 = getEMVDevice().getTlv(0x57);
                        tlv24 = getEMVDevice().getTlv(0x5F34);
                        byte[] cardNumBytes = getEMVDevice().getTlv(0x5A);
                        name = getEMVDevice().getTlvValue(0x5F20);
                        // Drops the first four hex characters, two bytes, so only the value
                        // remains. The split on "d" below relies on bytesToHexString producing
                        // lowercase hex.
                        String track2Data = track2 != null ? GPMethods.bytesToHexString(track2).substring(4) : null;
                        if (track2Data != null) {
                            TYLog.i(TAG, "tracks2 read, length:" + track2Data.length());
                            CommandResponseData response = null;
                            if (mCardReaderHelper != null) {
                                // The track 2 value is encrypted through the helper, using the
                                // keyed variant when a key index was given. Only a 0x9000 reply
                                // replaces encTrack2.
                                if (keyIndex != -1) {
                                    response = mCardReaderHelper.subCommonEncTrack2Data(keyIndex, track2Data);
                                } else {
                                    response = mCardReaderHelper.subCommonEncTrack2Data(track2Data);
                                }
                            }
                            TYLog.i(TAG, "statusCode:" + response.getStatusCode());
                            if (response != null && response.getStatusCode() == 0x9000) {
                                String encTracks2 = (String) response.getData();
                                TYLog.i(TAG, "encTracks2:" + encTracks2);
                                mCardInfo.setEncTrack2(encTracks2);
                            }
                        }
                        // The card number is taken from the 0x5A bytes when they are present, with
                        // one trailing F pad removed: "1234567890123f" becomes "1234567890123".
                        // Otherwise it is the track 2 text before the first "d":
                        // "1234567890d1111..." gives "1234567890".
                        if (cardNumBytes != null && cardNumBytes.length > 0) {
                            String cardNo = GPMethods.bytesToHexString(cardNumBytes).substring(4);
                            TYLog.i(TAG, "original card number read");
                            if (cardNo != null && cardNo.toUpperCase(Locale.getDefault()).endsWith("F")) {
                                cardNo = cardNo.substring(0, cardNo.length() - 1);
                            }
                            mCardInfo.setCardNo(cardNo);
                        } else if (!TextUtils.isEmpty(track2Data) && track2Data.contains("d")) {
                            String tag87 = track2Data.split("d")[0];
                            TYLog.i(TAG, "track2Data extract cardNumber");
                            mCardInfo.setCardNo(tag87);
                        }
                        String tlvListStr = GPMethods.bytesToHexString(tlvList);
                        mCardInfo.setIcData55(tlvListStr);
                        String cardNumStr;
                        // copyOfRange skips three bytes, the two-byte tag 0x5F34 and its length,
                        // before the value is converted to an int and then to a decimal string. An
                        // odd-length string gets a leading zero, so a value of 1 becomes "01".
                        if (tlv24 != null && tlv24.length > 3) {
                            String tlv = "" + GPMethods.bytes2Int(Arrays.copyOfRange(tlv24, 3, tlv24.length));
                            if (tlv.length() % 2 == 1) {
                                tlv = "0" + tlv;
                            }
                            cardNumStr = tlv;
                            mCardInfo.setCardSequence(cardNumStr);
                        }
                        // The expiry is the four characters after the first "d". In
                        // "1234567890d1111...", that gives "1111".
                        if (track2Data != null) {
                            String date = track2Data.split("d")[1].substring(0, 4);
                            mCardInfo.setCardValidThru(date);
                        }
                        TYLog.i(TAG, "card type:" + mCardInfo.getCardType());
                        mCardInfo.setResponseCode("00");
                        mCardInfo.setResponseStatus("00");
                        if (name != null) {
                            // The holder name is decoded as GBK. An exception here lands in the
                            // catch below and gives "01"/"10".
                            mCardInfo.setCardHolderName(new String(name, "GBK"));
                        }

                    } else {
                        TYLog.e(TAG, "emv流程失败");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("05");
                    }
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                }
            } else {
                TYLog.d(TAG, "未知情况");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("09");
                if (cardReaderListener != null) {
                    cardReaderListener.onReadCard(mCardInfo);
                }
            }
        } catch (Exception e) {
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("10");
            if (cardReaderListener != null) {
                cardReaderListener.onReadCard(mCardInfo);
            }
            e.printStackTrace();
        }
        // Every path that reaches here sets the cancel flag, which stops any other wait loop still
        // polling, and then closes the configured interfaces.
        mIsReadCardCanceled = true;
        if (mCardReaderHelper != null) {
            mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
        }
        return mCardInfo;
    }

    /**
     * Maps the card type and raw status to a search result code, and -1 for any pair that is not
     * listed. For the magnetic stripe, status 0 gives 1 and status 1 gives 0. For contact, the low
     * nibble 0, 1 or 3 gives 17, 16 or 18, so status 0x21 gives 16. For contactless, status % 16
     * of 0 or 2 gives 33 or 32.
     */
    private int checkCardStatus(String cardType, int cardStatus) {

        int retStatus = -1;
        if ("01".equals(cardType)) {
            if (cardStatus == 0) {
                retStatus = 1;
            }
            if (cardStatus == 1) {
                retStatus = 0;
            }
        }

        if ("02".equals(cardType)) {
            if ((cardStatus & 0x0F) == 0) {
                retStatus = 17;
            }
            if ((cardStatus & 0x0F) == 1) {
                retStatus = 16;
            }
            if ((cardStatus & 0x0F) == 3) {
                retStatus = 18;
            }
        }

        if ("03".equals(cardType)) {
            if (cardStatus % 16 == 0) {
                retStatus = 33;
            }
            if (cardStatus % 16 == 2) {
                retStatus = 32;
            }
        }
        return retStatus;
    }

    /**
     * Closes the chosen interfaces directly through the device API, bypassing CardReaderHelper,
     * and does nothing when getDeviceApi() is null. The parameter order is ic, rf, mag, unlike the
     * msr, ic, rf order used with openReader and closeReader in this class.
     */
    private void closeChannel(boolean ic, boolean rf, boolean mag) {
        if (getDeviceApi() != null) {
            if (ic) {
                TYLog.i(TAG, "Close IC");
                getDeviceApi().closeIC();
            }
            if (rf) {
                TYLog.i(TAG, "Close RF");
                getDeviceApi().closeNFC();
            }
            if (mag) {
                TYLog.i(TAG, "Close MAG");
                getDeviceApi().closeMsc();

            }
        }
    }

    /**
     * An inner class, so it reads the outer flags and mCardInfo. Each callback applies first-wins
     * under cardDetectLock: it returns if a card was already found, otherwise it closes the other
     * interfaces, sets mCardFound and records the type and status.
     */
    class MyCardSearchedListener implements TYCardSearchedListener {

        @Override
        public void onICCardSearched(int status) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found ic card!!!");
                // A contact card closes the contactless and magnetic interfaces and leaves contact
                // open for the EMV flow.
                closeChannel(false, true, true);
                mCardFound = true;
                if (mCardInfo != null) {
                    mCardInfo.setCardType("02");
                    mCardInfo.setCardStatus(status);
                }
            }
        }

        @Override
        public void onRFCardSearched(int status) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found rf card!!!");
                // A contactless card closes the contact and magnetic interfaces.
                closeChannel(true, false, true);
                mCardFound = true;
                if (mCardInfo != null) {
                    mCardInfo.setCardType("03");
                    mCardInfo.setCardStatus(status);
                }
            }
        }

        @Override
        public void onMAGCardSearched(byte[] data) {
            synchronized (cardDetectLock) {
                if (mCardFound) {
                    return;
                }
                TYLog.i(TAG, "found mag card!!!");
                // A magnetic swipe closes all three interfaces.
                closeChannel(true, true, true);
                mCardFound = true;
                if (mCardInfo != null) {
                    mCardInfo.setCardType("01");
                    // The status is the third byte of data, so data must hold at least three
                    // bytes. checkCardStatus maps 0 and 1 for this type.
                    mCardInfo.setCardStatus(data[2]);
                }
            }

        }
    }

}
