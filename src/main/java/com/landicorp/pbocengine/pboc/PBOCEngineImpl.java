/*
 * Connects a host app's card detection and PBOC/EMV calls to a shared CardReader and to one
 * UnionPayPBOCTransaction per transaction, and turns that transaction's callbacks into Bundles for
 * the caller's listeners. checkCard waits for a card and reports it through a CheckCardListener.
 * startPBOC builds and starts a transaction with this object as its callback handler. When the
 * transaction asks for input, the callback stores its handler in a field and notifies pbocHandler,
 * and the matching import method answers that stored handler and then clears it. inputOnlineResult
 * returns the host's reply, and the shared pboc, pbocHandler and mRfDriver fields carry state
 * between these calls.
 */
package com.landicorp.pbocengine.pboc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.data.MagCardData;
import com.landicorp.pbocengine.data.TextColor;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;
import com.landicorp.pbocengine.reader.CardReader;
import com.landicorp.pbocengine.reader.TrackUtil;
import com.landicorp.pbocengine.reader.UPCardReader;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements both the public engine API and the transaction's callback interface. Calls from the
 * caller and callbacks from the transaction therefore meet here and share the same fields.
 */
public class PBOCEngineImpl implements PBOCEngine, PBOCTransaction.PBOCTransactionHandler {
    private static final String TAG = "[PBOCEngineImpl]";

    /**
     * Shared reader obtained from CardReader.me(). checkCard and stopCheckCard both act on this
     * one instance.
     */
    private CardReader cardReader = CardReader.me();
    /**
     * Null until the first startPBOC, and replaced by each later one. getCardData, getPBOCData,
     * getCandidateAppInfo, importAmount and inputOnlineResult dereference it without a null check,
     * so they must only be called after startPBOC.
     */
    private PBOCTransaction pboc;
    private PBOCHandler pbocHandler;

    /**
     * Set when checkCard activates a contactless card. readUPCard prefers it over the
     * transaction's driver, and startRfAction/stopRfAction halt it.
     */
    private RFCpuCardDriver mRfDriver;
    /**
     * Bound to the main looper, so the contactless fallback Runnable always runs on the main
     * thread, whatever thread armed it.
     */
    private Handler mHander = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the fallback timer is armed. stopRfAction uses this as its only test
     * for whether there is anything to cancel.
     */
    private Runnable mRfAction;

    /**
     * Set on every checkCard from the option Bundle and read by encryptTrack(String). A later
     * checkCard with the flag off leaves the old pinpad in place, but the flag alone then disables
     * encryption.
     */
    private boolean encryptTrack;
    private Pinpad pinpad;

    /**
     * Key index passed to Pinpad.encryptMagTrack. It is only assigned when track encryption is
     * requested.
     */
    private int tdKeyId;
    /**
     * Merchant defaults filled by setEMVData from tags 9F4E, 9F16 and 9F1C. startPBOC uses them
     * only when the intent leaves the matching value empty, and they stay null until setEMVData
     * supplies them.
     */
    private String mMerchantName;
    private String mMerchantId;
    private String mTerminalId;

    /**
     * Pending requests from the transaction, one per kind of input. Each import method acts only
     * when its field is non-null and then clears it, so an import with no pending request, or a
     * second answer to the same request, does nothing.
     */
    private PBOCTransaction.ApplicationSelectionHandler appSelectHandler;
    private PBOCTransaction.AmountInputHandler amountInputHandler;
    private PBOCTransaction.CertInfoConfirmHandler certConfirmHandler;
    private PBOCTransaction.CardInfoConfirmHandler cardConfirmHandler;
    private PBOCTransaction.PinConfirmHandler pinConfirmHandler;

    public PBOCEngineImpl(){
        super();
        // Initialises the shared EMV configuration before any other call. setEMVData later edits
        // the objects EmvConfig returns.
        EmvConfig.init();
    }

    @Override
    public void checkCard(final Bundle option, int timeout, final CheckCardListener listener) {
        // Checked before any field is changed, so a rejected call leaves encryptTrack and pinpad
        // untouched.
        if(listener == null){
            throw new IllegalArgumentException("listener is null");
        }

        // option must not be null. Every key is optional, and track encryption is off unless
        // "encryptTrack" is true.
        encryptTrack = option.getBoolean("encryptTrack", false);
        if(encryptTrack){
            // A new Pinpad is built for each checkCard that enables encryption, with kapId
            // defaulting to 1 and tdKeyId to 0x74 when the keys are absent.
            int kapId = option.getInt("kapId", 1);
            pinpad = new Pinpad(kapId, "IPP");
            tdKeyId = option.getInt("tdKeyId", 0x74);
        }

        // Each of the three card interfaces defaults to enabled, so an empty Bundle makes the
        // reader accept a swipe, an inserted card or a tapped card.
        int cardOption = CardReader.makeCardOption(
                option.getBoolean("supportMagCard", true),
                option.getBoolean("supportICCard", true),
                option.getBoolean("supportRFCard", true));

        outputText("-------------check card timeout(" + timeout + ")------------");
        // The anonymous listener forwards reader events one for one. Mag, IC and RF failures all
        // reach listener.onError with their original code and message.
        cardReader.checkCard(cardOption, timeout, new CardReader.OnCheckCardListener() {
            @Override
            public void onCardSwiped(MagCardData data) {
                outputText(TextColor.GREEN, "-------------onCardSwiped------------");
                outputText(TextColor.GREEN, "PAN = " + maskPan(data.getPAN()));
                outputText(TextColor.GREEN, "TRACK1 = " + hideData(data.getTrack1()));
                outputText(TextColor.GREEN, "TRACK2 = " + hideData(data.getTrack2()));
                outputText(TextColor.GREEN, "TRACK3 = " + hideData(data.getTrack3()));
                outputText(TextColor.GREEN, "SERVICE_CODE = " + data.getServiceCode());
                outputText(TextColor.GREEN, "EXPIRED_DATE = " + data.getExpireDate());

                // The Bundle carries the raw PAN, but each track passes through encryptTrack, so
                // '=' is already replaced by 'D' and the track may be encrypted. Only the log
                // lines above are masked.
                Bundle magBundle = new Bundle();
                magBundle.putString("PAN", data.getPAN());
                magBundle.putString("TRACK1", encryptTrack(data.getTrack1()));
                magBundle.putString("TRACK2", encryptTrack(data.getTrack2()));
                magBundle.putString("TRACK3", encryptTrack(data.getTrack3()));
                magBundle.putString("SERVICE_CODE", data.getServiceCode());
                magBundle.putString("EXPIRED_DATE", data.getExpireDate());
                // Derived from the service code's first digit, for example "201" gives true and
                // "101" gives false.
                magBundle.putBoolean("IS_COMPOUND_CARD", isCompoundCard(data.getServiceCode()));
                listener.onCardSwiped(magBundle);
            }

            @Override
            public void onCardPowerUp(int cardUnit, byte[] atr) {
                outputText(TextColor.GREEN, "-------------onCardPowerUp------------");
                outputText(TextColor.GREEN, "protocol = " + cardUnit + ", atr = " + ByteUtil.bytes2HexString(atr));
                listener.onCardPowerUp();
            }

            @Override
            public void onCardActivate(RFDriver driver) {
                outputText(TextColor.GREEN, "-------------onCardActivate------------");
                // The cast assumes the reader hands over an RFCpuCardDriver; any other RFDriver
                // subclass throws ClassCastException here before the listener is notified.
                mRfDriver = (RFCpuCardDriver) driver;
                listener.onCardActivate();
            }

            @Override
            public void onMagCardFail(int error, String message) {
                outputText(TextColor.RED, "-------------onMagCardFail-----------");
                outputText("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onICCardFail(int error, String message) {
                outputText(TextColor.RED, "-------------onICCardFail------------");
                outputText("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onRFCardFail(int error, String message) {
                outputText(TextColor.RED, "-------------onRFCardFail------------");
                outputText("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onTimeout() {
                outputText(TextColor.RED, "-------------onCheckCardTimeout------------");
                listener.onTimeout();
            }
        });
    }

    /**
     * Returns false for a null or empty code. Otherwise only the first character decides, so "206"
     * and "620" are compound and "120" is not.
     */
    private boolean isCompoundCard(String serviceCode){
        if(TextUtils.isEmpty(serviceCode)){
            return false;
        }

        //服务码第一位为2或者6的为复合卡
        return serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6';
    }


    @Override
    public void stopCheckCard() {
        outputText("------------------stop check card------------------");
        cardReader.stopCheckCard();
    }

    @Override
    public void startPBOC(int cardUnit, Bundle intent, PBOCHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        outputText("------------------start pboc------------------");
        outputText("transType = " + cardUnit + ", intent = " + intent);

        this.pbocHandler = handler;

        // intent must not be null. Missing keys read as 0 or false, so an empty intent gives
        // cardType 0, amount 0 and every support flag off.
        int cardType = intent.getInt("cardType",0);
        int transType = cardUnit;
        int transAmount = intent.getInt("authAmount");
        boolean isSupportQPBOC = intent.getBoolean("isSupportQ");
        boolean isSupportEC = intent.getBoolean("isSupportEC");
        boolean isSupportPBOCFirst = intent.getBoolean("isSupportPBOCFirst");
        intent.getBoolean("isSupportSM");
        boolean isQPBOCForceOnline = intent.getBoolean("isQPBOCForceOnline");

        // 商户信息
        String merchantName = intent.getString("merchantName");
        String merchantId = intent.getString("merchantId");
        String terminalId = intent.getString("terminalId");

        // Each call discards the previous transaction object. The stored pending handler fields
        // are not reset here, so a stale handler can still receive a later import.
        pboc = new UnionPayPBOCTransaction();
        pboc.setSupportEC(isSupportEC);
        pboc.setQPBOCForceOnline(isQPBOCForceOnline);
        pboc.setSupportEC(isSupportEC);
        pboc.setSupportPBOCFirst(isSupportPBOCFirst);
        pboc.setCardType(cardType);
        pboc.setTransType(transType);
        pboc.setTransAmount(transAmount);
        pboc.setProcCode(getProcCode(transType));
        // A null or empty intent value falls back to the setEMVData value, which may itself be
        // null if setEMVData was never called.
        pboc.setMerchantName(TextUtils.isEmpty(merchantName) ? mMerchantName : merchantName);
        pboc.setMerchantId(TextUtils.isEmpty(merchantId) ? mMerchantId : merchantId);
        pboc.setTerminalId(TextUtils.isEmpty(terminalId) ? mTerminalId : terminalId);

        //是否启用qpboc
        boolean enableQpboc = isSupportQPBOC || pboc.isUseQPBOC();

        // Must come before any start call, because the transaction reports back through this
        // handler and may do so during start.
        pboc.setTransactionHandler(this);
        // Only cardType 1 with qPBOC enabled reaches the branches below. Every other combination
        // runs the plain start(cardType) path.
        if (cardType != 1) {
            pboc.start(cardType);
            return;
        }

        if (!enableQpboc) {
            pboc.start(cardType);
            return;
        }

        // Decision order: category 1 arms the fallback timer and then starts the background sale;
        // otherwise transType 12 runs the simple flow, 13 or 9 the query flow, and anything else
        // the normal flow with useQPBOC forced on. The timer is armed first so that callbacks from
        // the background sale find mRfAction set and can cancel it.
        if (pboc.getTransCategory() == 1) {
            startRfAction(handler);
            pboc.startQPBOCSaleInBackground();
        } else if (transType == 12) {
            pboc.startQPBOCSimple();
        } else if (transType == 13 || transType == 9) {
            pboc.startQPBOCQuery();
        } else {
            pboc.setUseQPBOC(true);
            pboc.start(cardType);
        }
    }

    @Override
    public void abortPBOC() {
        outputText("------------------abort pboc------------------");

        // The aborted transaction is kept, so results it already posted can still read its data.
        if (pboc != null) {
            // The abort outcome is only logged; the caller gets no return value and pending
            // handler fields are left as they are.
            boolean result = pboc.abort();

            outputText(result ? TextColor.GREEN : TextColor.RED, "abortPBOC " + (result ? "success" : "fail!!!"));
        }
    }

    @Override
    public boolean updateAID(int operation, String aid) {
        outputText("------------------update aid------------------");
        outputText("operation = " + operation + ", aid = " + aid);

        // 2 removes, 3 clears, and every other value adds, so an operation of 0, 1 or 7 all add
        // the AID.
        switch (operation) {
            case 2:
                return PBOCParameterManager.me().removeAID(aid);
            case 3:
                return PBOCParameterManager.me().clearAID();
            default:
                return PBOCParameterManager.me().addAID(aid);
        }
    }

    @Override
    public boolean updateRID(int operation, String rid) {
        outputText("------------------update rid------------------");
        outputText("operation = " + operation + ", rid = " + rid);

        // Same operation mapping as updateAID, applied to the RID list.
        switch (operation) {
            case 2:
                return PBOCParameterManager.me().removeRID(Integer.MIN_VALUE, rid);
            case 3:
                return PBOCParameterManager.me().clearRID();
            default:
                return PBOCParameterManager.me().addRID(rid);
        }
    }

    @Override
    public void importAmount(int amount) {
        outputText("------------------import amount(" + amount + ")------------------");

        // The amount is written to the transaction even when no amount request is pending.
        // finish() is only called when requireAmount stored a handler.
        pboc.setTransAmount(amount);
        if (amountInputHandler != null) {
            amountInputHandler.finish();
            amountInputHandler = null;
        }
    }

    @Override
    public void importAppSelect(int appIndex) {
        outputText("------------------import app select(" + appIndex + ")------------------");

        if (appSelectHandler != null) {
            // Only positive indexes reach select(). 0 or a negative value aborts the whole
            // transaction instead, and the handler is cleared in both cases.
            if (appIndex > 0) {
                appSelectHandler.select(appIndex);
            } else {
                abortPBOC();
            }
            appSelectHandler = null;
        }
    }

    @Override
    public void importCardConfirmResult(boolean isConfirm) {
        outputText("------------------import card confirm result(" + isConfirm + ")------------------");

        if (cardConfirmHandler != null) {
            if (isConfirm) {
                cardConfirmHandler.confirm();
            } else {
                abortPBOC();
            }
            cardConfirmHandler = null;
        }
    }

    @Override
    public void importPin(int result, byte[] pin) {
        outputText("------------------import pin------------------");
        outputText("option = " + result + ", pin = " + (pin == null ? "null" : "******"));

        if (pinConfirmHandler != null) {
            // Only result 1 confirms and passes pin through unchanged; any other result cancels
            // PIN entry.
            if (result == 1) {
                pinConfirmHandler.confirm(pin);
            } else {
                pinConfirmHandler.cancel();
            }
            pinConfirmHandler = null;
        }
    }

    @Override
    public void importCertConfirmResult(int confirmOpt) {
        outputText("------------------import cert confirm result(" + confirmOpt + ")------------------");

        if (certConfirmHandler != null) {
            // 1 confirms, 2 reports a mismatch and 0 cancels. Any other value calls nothing on the
            // handler but still clears it.
            switch (confirmOpt) {
                case 1:
                    certConfirmHandler.confirm();
                    break;

                case 2:
                    certConfirmHandler.notmatch();
                    break;

                case 0:
                    certConfirmHandler.cancel();
                    break;
            }

            certConfirmHandler = null;
        }

    }

    @Override
    public void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        outputText("------------------import online result------------------");
        outputText("isOnline = " + onlineResult.getBoolean("isOnline"));
        outputText("respCode = " + onlineResult.getString("respCode"));
        outputText("authCode = " + onlineResult.getString("authCode"));
        outputText("field55 = " + onlineResult.getString("field55"));

        // These values become one hex TLV string for onlineDataProcess: tag 8A from respCode, tag
        // 89 from authCode, then field55.
        String respCode = onlineResult.getString("respCode");
        String authCode = onlineResult.getString("authCode");
        String field55 = onlineResult.getString("field55");

        StringBuffer tlvBuffer = new StringBuffer();

        if (!TextUtils.isEmpty(respCode)) {
            // When a response code is given, any 8A inside field55 is removed so the card only
            // sees the 8A built here. With an empty respCode, field55 is appended unchanged.
            if (field55 != null && !field55.isEmpty()) {
                TLVDataList dataList = TLVDataList.fromBinary(field55);
                if (dataList.contains("8A")) {
                    dataList.remove("8A");
                }
                field55 = dataList.toString();
            }

            String temp = respCode;
            // A1、A3、A7 按 05 处理
            if (Arrays.asList("A1", "A3", "A7").contains(temp)) {
                temp = "05";
            }
            // The length byte is fixed at 02, so respCode is expected to be two single-byte
            // characters.
            tlvBuffer.append("8A02" + BytesUtil.bytes2HexString(ByteUtil.toGBK(temp)));

        }
        if (!TextUtils.isEmpty(authCode)) {
            // The length byte is fixed at 06, so authCode is expected to be six single-byte
            // characters; "123456" gives "8906313233343536".
            tlvBuffer.append("8906" + BytesUtil.bytes2HexString(ByteUtil.toGBK(authCode)));
        }

        // A missing "isOnline" key counts as online, which sends byte 0.
        boolean isOnline = onlineResult.getBoolean("isOnline", true);
        // 联机成功传 0，否则传 1
        byte onlineResultByte = isOnline ? (byte) 0 : (byte) 1;
        if (!TextUtils.isEmpty(field55)) {
            tlvBuffer.append(field55);
        }

        StringBuilder respDataBuffer = new StringBuilder();
        int result = pboc.onlineDataProcess(onlineResultByte, (byte) 0, tlvBuffer.toString(), respDataBuffer);

        Bundle retResult = new Bundle();
        // Script results are returned whenever the transaction has them, independent of the
        // processing result.
        if (pboc.hasScriptResult()) {
            retResult.putString("SCRIPT_TLV", pboc.getUploadScriptTLV());
        }
        // Results 0 and 101 add the EC balance next to the result TLV; every other result adds the
        // reversal TLV instead.
        if (result == 0 || result == 101) {
            retResult.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
            retResult.putString("RESULT_TLV", pboc.getResultTLV());
        } else {
            retResult.putString("RESULT_TLV", pboc.getResultTLV());
            retResult.putString("REVERSAL_TLV", pboc.getReversalTLV());
        }

        outputText("----------------------onProccessResult-------------------");
        outputText(TextColor.GREEN, "emvResult = " + result + ", retResult = " + retResult);
        handler.onProccessResult(result, retResult);
    }

    @Override
    public void setEMVData(List<String> tlvDataList) {
        outputText("------------------set emv data------------------");

        // The entries are joined before parsing, so they are treated as one continuous hex TLV
        // stream.
        StringBuilder tlvBuilder = new StringBuilder();
        for (String str : tlvDataList) {
            tlvBuilder.append(str);
        }

        // The tags below are written into the shared objects held by EmvConfig, so later
        // transactions see these terminal settings.
        TerminalFixData terminalFixData = EmvConfig.getTerminalFixData();
        TerminalConfiguration terminalConfiguration = EmvConfig.getTerminalConfig();


        TLVDataList emvDataList = TLVDataList.fromBinary(tlvBuilder.toString());
        for (int i = 0; i < emvDataList.size(); i++) {
            TLVData tlv = emvDataList.getTLV(i);
            Log.d(TAG, "[" + tlv.getTag() + "] = " + ByteUtil.bytes2HexString(tlv.getBytesValue()));
            // Each known tag is applied only when its length matches the expected byte count, and
            // other lengths are skipped silently. For example, a 9F33 of 2 bytes leaves the
            // capabilities unchanged.
            if (tlv.getTag().equals("9F15")) {
                if (tlv.getLength() == 2) {
                    terminalFixData.setMerchantCategoryCode(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F35")) {
                if (tlv.getLength() == 1) {
                    terminalConfiguration.setTmType(tlv.getByteValue());
                }
            } else if (tlv.getTag().equals("9F33")) {
                if (tlv.getLength() == 3) {
                    terminalConfiguration.setTmCap(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F40")) {
                if (tlv.getLength() == 5) {
                    terminalConfiguration.setTmCapAd(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F1A")) {
                if (tlv.getLength() == 2) {
                    terminalFixData.setCountryCode(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("5F2A")) {
                if (tlv.getLength() == 2) {
                    terminalFixData.setTransactionCurrency(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("5F36")) {
                if (tlv.getLength() == 1) {
                    terminalFixData.setTransactionCurrencyExp(tlv.getByteValue());
                }
            } else if (tlv.getTag().equals("9F3C")) {
                if (tlv.getLength() == 2) {
                    terminalFixData.setReferenceCurrency(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F3D")) {
                if (tlv.getLength() == 1) {
                    terminalFixData.setReferenceCurrencyExp(tlv.getByteValue());
                }
            } else if (tlv.getTag().equals("9F01")) {
                if (tlv.getLength() == 6) {
                    terminalFixData.setAquirerID(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F15")) {
                if (tlv.getLength() == 2) {
                    terminalFixData.setMerchantCategoryCode(tlv.getBytesValue());
                }
            } else if (tlv.getTag().equals("9F16")) {
                // 9F16 and 9F1C are decoded with ByteUtil.fromBytes and 9F4E as GBK text, with no
                // length check. They become the merchant defaults for the next startPBOC.
                mMerchantId = ByteUtil.fromBytes(tlv.getBytesValue());
            } else if (tlv.getTag().equals("9F4E")) {
                mMerchantName = ByteUtil.fromGBK(tlv.getBytesValue());
            } else if (tlv.getTag().equals("9F1C")) {
                mTerminalId = ByteUtil.fromBytes(tlv.getBytesValue());
            } else if (tlv.getTag().equals("9F1E")) {
                tlv.getLength();
            }
        }
    }

    @Override
    public String getAppTLVList(String[] tags) {
        outputText("------------------get app tlv list------------------");
        outputText("taglist = " + tags);

        // Returns an empty string rather than null before any transaction exists.
        if (pboc != null) {
            return pboc.getAppTLVList(tags);
        }
        return "";
    }


    @Override
    public byte[] getCardData(String tag) {

        return pboc.getDataFromCard(tag);
    }

    @Override
    public String getPBOCData(String key) {
        // Null transaction data is turned into "" so callers always get a string; pboc itself must
        // already exist.
        String result = pboc.getTransData(key);
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo() {
        return pboc.getCandidateAppInfo();
    }

    @Override
    public void readUPCard(final UPCardListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // A driver comes either from a card activated by checkCard or from the current
        // transaction's card driver; with neither, the read is refused.
        if (getRFCpuCardDriver() == null) {
            throw new IllegalStateException("rfDriver is null");
        }

        outputText("------------------read up card------------------");
        // The reader's results are turned into a Bundle for the listener. Read errors pass their
        // code through, and a service crash is reported as error 4.
        UPCardReader reader = new UPCardReader(getRFCpuCardDriver()) {
            @Override
            protected void onDataReaded(String cardNo, String track2, String track3, byte[] cardSn, String expireDate, TLVDataList upcardTlv) {
                outputText(TextColor.GREEN, "------------------onDataReaded------------------");
                outputText(TextColor.GREEN, "pan = " + maskPan(cardNo));
                outputText(TextColor.GREEN, "track2 = " + hideData(track2));
                outputText(TextColor.GREEN, "track3 = " + hideData(track3));
                outputText(TextColor.GREEN, "cardSn = " + BytesUtil.bytes2HexString(cardSn));
                outputText(TextColor.GREEN, "expiredDate = " + expireDate);
                outputText(TextColor.GREEN, "upcardTlv = " + hideData(upcardTlv.toString()));

                Bundle result = new Bundle();
                result.putString("PAN", cardNo);
                result.putString("TRACK2", track2);
                result.putString("TRACK3", track3);
                result.putString("CARD_SN", ByteUtil.bytes2HexString(cardSn));
                result.putString("EXPIRED_DATE", expireDate);
                // Unlike the masked log lines, the Bundle carries the full PAN, tracks and TLV
                // data.
                result.putString("UPCARD_TLVDATA", upcardTlv.toString());
                listener.onRead(result);
            }

            @Override
            protected void onReadError(int error, String message) {
                outputText(TextColor.RED, "------------------onReadError------------------");
                outputText(TextColor.RED, "error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            protected void onServiceCrash() {
                outputText(TextColor.RED, "------------------onServiceCrash------------------");
                listener.onError(4, "设备服务异常");
            }

        };

        // Results arrive later through the overridden callbacks above.
        reader.startRead();
    }

    /**
     * The driver from checkCard wins over the transaction's own driver when both exist.
     */
    private RFCpuCardDriver getRFCpuCardDriver() {
        if (mRfDriver != null) {
            return mRfDriver;
        }
        if (pboc != null) {
            return pboc.getCardDriver();
        }
        return null;
    }

    private void outputText(String text) {
        outputText(TextColor.BLACK, text);
    }

    /**
     * Keeps the first six and last four characters, so "1234567890123456" becomes
     * "123456******3456". Anything shorter than 10 characters is fully hidden.
     */
    private static String maskPan(String pan) {
        if (pan == null) {
            return "null";
        }
        if (pan.length() < 10) {
            return "******";
        }
        return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    /**
     * Reveals only whether the value is null.
     */
    private static String hideData(String value) {
        return value == null ? "null" : "******";
    }

    /**
     * Maps colors to log levels: RED error, GREEN info, BLUE verbose, YELLOW warning, everything
     * else debug.
     */
    private void outputText(TextColor color, String text) {
        switch (color) {
            case RED:
                Log.e(TAG, text);
                break;

            case GREEN:
                Log.i(TAG, text);
                break;

            case BLUE:
                Log.v(TAG, text);
                break;

            case YELLOW:
                Log.w(TAG, text);
                break;

            default:
                Log.d(TAG, text);
                break;
        }
    }


    /**
     * Maps the transaction type to a two-character processing code, for example 13 or 9 give "31"
     * and 10 gives "03". Unlisted types, including 12, fall back to "00".
     */
    private static String getProcCode(int transType) {
        String operNo = "00";
        switch (transType) {
            case 2:
                operNo = "40";
                break;
            case 3:
                operNo = "60";
                break;
            case 4:
                operNo = "62";
                break;
            case 5:
                operNo = "63";
                break;
            case 6:
                operNo = "17";
                break;
            case 1:
            case 13:
            case 9:
                operNo = "31";
                break;
            case 10:
                operNo = "03";
                break;
            case 11:
                operNo = "20";
                break;

            default:
                break;
        }

        return operNo;
    }


    /**
     * Halts the activated contactless card first, logging any RequestException without rethrowing.
     * It then arms a 1000 ms timer that reports result 60 to the handler unless stopRfAction
     * cancels it first.
     */
    private void startRfAction(final PBOCHandler handler) {
        Log.d(TAG, "-------------------- startRfAction --------------------");
        if (mRfDriver != null) {
            try {
                mRfDriver.halt();
            } catch (RequestException e) {
                e.printStackTrace();
            }
        }

        // Assigning inside the call keeps the reference that stopRfAction needs for
        // removeCallbacks.
        mHander.postDelayed(mRfAction = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "-------------------- mRfAction --------------------");

                Bundle data = new Bundle();
                data.putInt("PBOC_RESULT", 60);
                data.putString("PBOC_ERROR", "交易失败，挥卡失败");
                handler.onTransactionResult(60, data);
            }
        }, 1000);
    }

    /**
     * Does nothing when no timer is armed, so repeated calls are harmless. Otherwise it aborts an
     * inner qPBOC run, halts the card only when isHalt is true, and cancels the timer.
     */
    private void stopRfAction(boolean isHalt) {
        if (mRfAction != null) {
            Log.d(TAG, "-------------------- stopRfAction --------------------");

            if (pboc != null && pboc.isUseInnerQPBOC()) {
                pboc.abort();
            }
            if (mRfDriver != null && isHalt) {
                try {
                    mRfDriver.halt();
                } catch (RequestException e) {
                    e.printStackTrace();
                }
            }
            mHander.removeCallbacks(mRfAction);
            mRfAction = null;
        }
    }

    @Override
    public void onSelectApplication(List<CandidateAppInfo> appList, PBOCTransaction.ApplicationSelectionHandler handler) {
        outputText(TextColor.BLUE, "------------------onSelectApplication------------------");

        // Names keep the order of appList, so a position in the caller's list refers to the same
        // candidate passed to select().
        ArrayList<String> nameList = new ArrayList<String>();
        String[] appNameList = getAppNameList(appList);
        nameList.addAll(Arrays.asList(appNameList));
        // Stored before notifying, because the caller may answer synchronously from inside
        // onSelectApplication and importAppSelect needs the handler by then.
        appSelectHandler = handler;
        pbocHandler.onSelectApplication(nameList);
    }

    @Override
    public void requireAmount(PBOCTransaction.AmountInputHandler handler) {
        outputText(TextColor.BLUE, "------------------requireAmount------------------");
        // Stored first for the same reason: importAmount may run before onRequestAmount returns.
        amountInputHandler = handler;
        pbocHandler.onRequestAmount();
    }

    @Override
    public void confirmCertInfo(String certType, String certNo, PBOCTransaction.CertInfoConfirmHandler handler) {
        outputText(TextColor.BLUE, "------------------confirmCertInfo------------------");
        outputText("infoName = " + certType + ", info = " + certNo);


        certConfirmHandler = handler;
        pbocHandler.onConfirmCertInfo(certType, certNo);
    }

    @Override
    public void confirmCardInfo(String maskedCardNo, String cardSn, String cardExpireDate, PBOCTransaction.CardInfoConfirmHandler handler) {
        outputText(TextColor.BLUE, "------------------confirmCardInfo------------------");
        outputText("cardNo = " + maskedCardNo + ", cardSn = " + cardSn + ", expiredDate = " + cardExpireDate);

        // The callback only supplies a masked card number, so track 2 is read from the transaction
        // data and the service code is derived from it.
        String track2 = pboc.getTransData("TRACK2");

        Bundle result = new Bundle();
        result.putString("PAN", maskedCardNo);
        result.putString("TRACK2", track2);
        result.putString("CARD_SN", TrackUtil.getCardSN(cardSn));
        result.putString("SERVICE_CODE", TrackUtil.getServiceCode(track2));
        result.putString("EXPIRED_DATE", cardExpireDate);

        cardConfirmHandler = handler;
        pbocHandler.onConfirmCardInfo(result);
    }

    @Override
    public void cardHolderValidateOnlinePin(PBOCTransaction.PinConfirmHandler handler) {
        outputText(TextColor.BLUE, "------------------cardHolderValidateOnlinePin------------------");

        // Cancels the contactless fallback and halts the card before PIN entry. Otherwise the 1000
        // ms timer could report a failure while the cardholder is still typing.
        stopRfAction(true);
        pinConfirmHandler = handler;
        pbocHandler.onRequestInputPIN(true, 0);
    }

    @Override
    public void cardHolderValidateOfflinePin(int i, PBOCTransaction.PinConfirmHandler handler) {
        outputText(TextColor.BLUE, "------------------cardHolderValidateOfflinePin(" + i + ")------------------");

        stopRfAction(true);
        pinConfirmHandler = handler;
        pbocHandler.onRequestInputPIN(false, i);
    }

    @Override
    public void onActionAnalysisResult(int result, String tlvData) {
        outputText(TextColor.BLUE, "------------------onActionAnalysisResult------------------");
        outputText("acResult = " + result + ", field55 = " + tlvData);

        // Results 0 and 1 are reported as a final result, and 2 becomes an online request with
        // tlvData as field 55. Other values produce no notification.
        switch (result) {
            case 0:
            case 1:
                notifyAAResult(result);
                break;

            case 2:
                notifyOnlilneProcess(result, tlvData);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPBOCTransactionFinish(int result, String error) {
        outputText(TextColor.BLUE, "------------------onPBOCTransactionFinish------------------");
        outputText("result = " + result + ", message = " + error);

        // Every result except 206 also halts the card, and this only has an effect while the
        // fallback timer is armed.
        stopRfAction(result != 206);

        // 201 leads to an online request, 202 and 204 to a full qPBOC result, and 9 to the
        // simple-flow result. Every other value, including the listed 203, 205, 206 and 207, is
        // reported as an error.
        switch (result) {
            case 201:
                notifyOnlilneProcess(result, null);
                break;

            case 202:
            case 204:
                notifyQPBOCResult(result, error);
                break;

            case 203:
            case 205:
            case 206:
            case 207:
                notifyResultError(result, error);
                break;

            case 9:
                notifySimpleProcessResult(result);
                break;

            default:
                notifyResultError(result, error);
                break;
        }
    }

    @Override
    public void showDialog(String title, String message, String[] buttons, int defaultButton,
                           int timeout, PBOCTransaction.DialogInterface dialogInterface) {
        outputText(TextColor.BLUE, "------------------showDialog------------------");
    }

    /**
     * Reports the simple flow's card data. The service code is derived from track 2, just as
     * confirmCardInfo does.
     */
    private void notifySimpleProcessResult(int result) {
        outputText(TextColor.GREEN, "------------------onTransactionResult------------------");
        outputText(TextColor.GREEN, "PAN = " + maskPan(pboc.getTransData("PAN")));
        outputText(TextColor.GREEN, "TRACK2 = " + hideData(pboc.getTransData("TRACK2")));
        outputText(TextColor.GREEN, "CARD_SN = " + TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
        outputText(TextColor.GREEN, "EXPIRED_DATE = " + pboc.getTransData("EXPIRED_DATE"));
        outputText(TextColor.GREEN, "EC_BALANCE = " + pboc.getTransData("BALANCE"));
        outputText(TextColor.GREEN, "CARD_ORG = " + pboc.getCardOrg());

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", "简易流程结束");
        String track2 = pboc.getTransData("TRACK2");
        data.putString("PAN", pboc.getTransData("PAN"));
        data.putString("TRACK2", track2);
        data.putString("CARD_SN", TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
        data.putString("SERVICE_CODE", TrackUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", pboc.getTransData("EXPIRED_DATE"));
        data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
        data.putString("CARD_ORG", pboc.getCardOrg());
        pbocHandler.onTransactionResult(result, data);
    }

    /**
     * The error Bundle still carries the EC balance, which is null when the transaction never read
     * one.
     */
    private void notifyResultError(int result, String error) {
        outputText(TextColor.RED, "------------------onTransactionResult------------------");
        outputText(TextColor.RED, "result = " + result);
        outputText(TextColor.RED, "error = " + error);
        outputText(TextColor.RED, "EC_BALANCE = " + pboc.getTransData("BALANCE"));

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", error);
        data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
        pbocHandler.onTransactionResult(result, data);
    }

    private void notifyQPBOCResult(int result, String error) {
        outputText(TextColor.RED, "------------------onTransactionResult------------------");
        outputText(TextColor.RED, "result = " + result);
        outputText(TextColor.RED, "error = " + error);
        outputText(TextColor.RED, "PAN = " + maskPan(pboc.getTransData("PAN")));
        outputText(TextColor.RED, "TRACK2 = " + hideData(pboc.getTransData("TRACK2")));
        outputText(TextColor.RED, "CARD_SN = " + TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
        outputText(TextColor.RED, "EXPIRED_DATE = " + pboc.getTransData("EXPIRED_DATE"));
        outputText(TextColor.RED, "DATE = " + pboc.getTransData("DATE"));
        outputText(TextColor.RED, "TIME = " + pboc.getTransData("TIME"));
        outputText(TextColor.RED, "EC_BALANCE = " + pboc.getTransData("BALANCE"));
        outputText(TextColor.RED, "CARD_ORG = " + pboc.getCardOrg());
        outputText(TextColor.RED, "RESULT_TLV = " + pboc.getResultTLV());

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", error);
        data.putString("PAN", pboc.getTransData("PAN"));
        data.putString("TRACK2", pboc.getTransData("TRACK2"));
        data.putString("CARD_SN", TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
        data.putString("EXPIRED_DATE", pboc.getTransData("EXPIRED_DATE"));
        data.putString("DATE", pboc.getTransData("DATE"));
        data.putString("TIME", pboc.getTransData("TIME"));
        data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
        data.putString("CARD_ORG", pboc.getCardOrg());
        data.putString("RESULT_TLV", pboc.getResultTLV());
        pbocHandler.onTransactionResult(result, data);
    }

    /**
     * Result 0 adds primary and secondary currency and balance; result 1 adds only the result TLV.
     * The Bundle is sent as a transaction result in both cases.
     */
    private void notifyAAResult(int result) {
        outputText(TextColor.RED, "------------------onTransactionResult------------------");

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", "行为分析结果");
        data.putString("CARD_ORG", pboc.getCardOrg());
        outputText(TextColor.GREEN, "CARD_ORG = " + pboc.getCardOrg());

        if (result == 0) {
            outputText(TextColor.GREEN, "result = AARESULT_TC");
            outputText(TextColor.GREEN, "EC_CURRENCY = " + pboc.getTransData("CURRENCY"));
            outputText(TextColor.GREEN, "EC_BALANCE = " + pboc.getTransData("BALANCE"));
            outputText(TextColor.GREEN, "SEC_BALANCE = " + pboc.getTransData("SEC_BALANCE"));
            outputText(TextColor.GREEN, "SEC_CURRENCY = " + pboc.getTransData("SEC_CURRENCY"));
            outputText(TextColor.GREEN, "RESULT_TLV = " + pboc.getResultTLV());

            data.putString("EC_CURRENCY", pboc.getTransData("CURRENCY"));
            data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
            data.putString("SEC_EC_CURRENCY", pboc.getTransData("SEC_CURRENCY"));
            data.putString("SEC_EC_BALANCE", pboc.getTransData("SEC_BALANCE"));
            data.putString("RESULT_TLV", pboc.getResultTLV());
        } else if (result == 1) {
            outputText(TextColor.RED, "result = AARESULT_AAC");
            outputText(TextColor.RED, "RESULT_TLV = " + pboc.getResultTLV());

            data.putString("RESULT_TLV", pboc.getResultTLV());
        }

        pbocHandler.onTransactionResult(result, data);
    }

    /**
     * For 201, field 55 is assembled here from transaction data; for 2, the field55 argument is
     * passed through unchanged. Other values send only the result, message and card organisation.
     */
    private void notifyOnlilneProcess(int result, String field55) {
        outputText(TextColor.GREEN, "------------------onRequestOnlineProcess------------------");
        outputText(TextColor.GREEN, "result = " + result);
        outputText(TextColor.GREEN, "field55 = " + field55);

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", "联机请求");
        data.putString("CARD_ORG", pboc.getCardOrg());
        outputText(TextColor.GREEN, "CARD_ORG = " + pboc.getCardOrg());

        if (result == 201) {
            data.putString("PAN", pboc.getTransData("PAN"));
            data.putString("TRACK2", pboc.getTransData("TRACK2"));
            data.putString("CARD_SN", TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
            data.putString("EXPIRED_DATE", pboc.getTransData("EXPIRED_DATE"));
            data.putString("DATE", pboc.getTransData("DATE"));
            data.putString("TIME", pboc.getTransData("TIME"));
            data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
            data.putString("REVERSAL_TLV", pboc.getReversalTLV());

            // 组装55域数据
            String tempTlv = pboc.getTransData("ARQC_DATA");
            if (tempTlv == null) {
                tempTlv = pboc.getARQCTLV();
            }
            TLVDataList tlvList = TLVDataList.fromBinary(tempTlv);
            // The parsed list must contain 9F26, otherwise getBytesValue() throws
            // NullPointerException on the missing entry.
            TLVData tlvData_9F26 = tlvList.getTLV("9F26");
            // Appends AC carrying the 9F26 value, 9B with two zero bytes, 9F34 with three zero
            // bytes, 50 from the APP_LABEL hex and FF21 from the APN hex.
            String arqcTlv = tempTlv + TLVData.fromData("AC", tlvData_9F26.getBytesValue())
                    + TLVData.fromData("9B", new byte[2])
                    + TLVData.fromData("9F34", new byte[3])
                    + TLVData.fromData("50", BytesUtil.hexString2Bytes(pboc.getTransData("APP_LABEL")))
                    + TLVData.fromData("FF21", BytesUtil.hexString2Bytes(pboc.getTransData("APN")));
            data.putString("ARQC_TLV", arqcTlv);

            outputText(TextColor.GREEN, "RESULT = QPBOC_ARQC");
            outputText(TextColor.GREEN, "PAN = " + maskPan(pboc.getTransData("PAN")));
            outputText(TextColor.GREEN, "TRACK2 = " + hideData(pboc.getTransData("TRACK2")));
            outputText(TextColor.GREEN, "CARD_SN = " + TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
            outputText(TextColor.GREEN, "EXPIRED_DATE = " + pboc.getTransData("EXPIRED_DATE"));
            outputText(TextColor.GREEN, "DATE = " + pboc.getTransData("DATE"));
            outputText(TextColor.GREEN, "TIME = " + pboc.getTransData("TIME"));
            outputText(TextColor.GREEN, "EC_BALANCE = " + pboc.getTransData("BALANCE"));
            outputText(TextColor.GREEN, "ARQC_TLV = " + arqcTlv);
            outputText(TextColor.GREEN, "REVERSAL_TLV = " + pboc.getReversalTLV());
        } else if (result == 2) {
            outputText(TextColor.GREEN, "RESULT = AARESULT_ARQC");
            outputText(TextColor.GREEN, "PAN = " + maskPan(pboc.getTransData("PAN")));
            outputText(TextColor.GREEN, "TRACK2 = " + hideData(pboc.getTransData("TRACK2")));
            outputText(TextColor.GREEN, "CARD_SN = " + TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
            outputText(TextColor.GREEN, "EXPIRED_DATE = " + pboc.getTransData("EXPIRED_DATE"));
            outputText(TextColor.GREEN, "DATE = " + pboc.getTransData("DATE"));
            outputText(TextColor.GREEN, "TIME = " + pboc.getTransData("TIME"));
            outputText(TextColor.GREEN, "EC_BALANCE = " + pboc.getTransData("BALANCE"));
            outputText(TextColor.GREEN, "ARQC_TLV = " + field55);
            outputText(TextColor.GREEN, "REVERSAL_TLV = " + pboc.getReversalTLV());

            data.putString("PAN", pboc.getTransData("PAN"));
            data.putString("TRACK2", pboc.getTransData("TRACK2"));
            data.putString("CARD_SN", TrackUtil.getCardSN(pboc.getTransData("CARD_SN")));
            data.putString("EXPIRED_DATE", pboc.getTransData("EXPIRED_DATE"));
            data.putString("DATE", pboc.getTransData("DATE"));
            data.putString("TIME", pboc.getTransData("TIME"));
            data.putString("EC_BALANCE", pboc.getTransData("BALANCE"));
            data.putString("ARQC_TLV", field55);
            data.putString("REVERSAL_TLV", pboc.getReversalTLV());
        }

        pbocHandler.onRequestOnlineProcess(data);
    }

    /**
     * For each candidate, uses the GBK-decoded APN when it is non-empty, starts with a non-zero
     * byte and the issuer flag equals 1. Otherwise it uses the app label under the same non-empty
     * test, and otherwise the AID as hex. A decoding exception leaves that slot null.
     */
    private static String[] getAppNameList(List<CandidateAppInfo> appList) {
        String[] appNameList = new String[appList.size()];
        for (int i = 0; i < appList.size(); i++) {
            CandidateAppInfo appInfo = appList.get(i);
            try {
                if (appInfo.getAPN().length > 0 && appInfo.getAPN()[0] != 0 && appInfo.getIssCTIndexFlag() == 1) {
                    appNameList[i] = new String(appInfo.getAPN(), "GBK");
                } else {
                    if (appInfo.getAppLabel().length > 0 && appInfo.getAppLabel()[0] != 0) {
                        appNameList[i] = new String(appInfo.getAppLabel(), "GBK");
                    } else {
                        appNameList[i] = BytesUtil.bytes2HexString(appInfo.getAID());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return appNameList;
    }

    /**
     * Null or empty tracks come back unchanged. Otherwise '=' always becomes 'D' first, so
     * "1234=5678" is returned as "1234D5678" even when encryption is off.
     */
    private String encryptTrack(String track){
        if(track == null || track.isEmpty()){
            return track;
        }

        //将 = 替换为D
        track = track.replace('=', 'D');

        // Encryption is skipped unless checkCard enabled it and created a pinpad.
        if(!encryptTrack || pinpad == null){
            return track;
        }

        // The track is treated as hex and encrypted under tdKeyId. If open() fails or encryption
        // returns null, the 'D'-form plain track is returned.
        if(pinpad.open()){
            byte[] encryptedTrack = pinpad.encryptMagTrack(0, tdKeyId, ByteUtil.hexString2Bytes(track));
            if(encryptedTrack != null){
                track = ByteUtil.bytes2HexString(encryptedTrack);
            }
            // Closed only after a successful open(), inside the same branch.
            pinpad.close();
        }
        return track;
    }
}
