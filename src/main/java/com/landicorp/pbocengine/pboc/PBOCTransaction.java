/*
 * Contract for one PBOC transaction: setters for merchant, terminal, amount, time, card type and
 * flow options, several start methods, online result handling, and accessors for TLV data built
 * during the flow. Events the transaction cannot settle alone go to the PBOCTransactionHandler set
 * with setTransactionHandler. Each request hands over a small handler object, and the caller
 * answers by calling its method, such as select, finish, confirm or cancel.
 */
package com.landicorp.pbocengine.pboc;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.PausableHandler;

import java.util.List;

/**
 * 一笔PBOC交易：参数设置、流程启动、联机结果处理和交易数据读取。
 */
public interface PBOCTransaction {

    boolean hasScriptResult();

    boolean isECTransaction();

    CandidateAppInfo getCandidateAppInfo();

    void setTransactionHandler(PBOCTransactionHandler handler);

    void setMerchantName(String merchantName);

    void setMerchantId(String merchantId);

    void setTerminalId(String terminalId);

    void setSupportPBOCFirst(boolean isSupportPBOCFirst);

    boolean isScriptError();

    RFCpuCardDriver getCardDriver();

    PausableHandler getUIHandler();

    void setCheckBalanceLimitEnabled(boolean enabled);

    byte[] getDataFromCard(String tag);

    void setQPBOCForceOnline(boolean isQPBOCForceOnline);

    void setTransAmount(int amount);

    void setTransactionTime(String time);

    void setOnlySupportEC();

    int getTransCategory();

    void setSupportEC(boolean isSupportEC);

    int getCardType();

    void setCardType(int cardType);

    String getTransData(String tag);

    boolean isUseQPBOC();

    boolean isUseInnerQPBOC();

    void setUseQPBOC(boolean use);

    void setProcCode(String procCode);

    boolean isSimpleProcess();

    void setTransType(int transType);

    boolean isStartBefore();

    void startQPBOCSale();

    void startQPBOCSaleInBackground();

    void startQPBOCSaleInBackground(int delay);

    void startQPBOCQuery();

    void startQPBOCSimple();

    void start(int cardType);

    String getARQCTLV();

    /**
     * Takes the response code byte, the authorisation data length and text, and a caller-owned
     * StringBuilder, and returns an int status.
     */
    int onlineDataProcess(byte arc, byte authDataLen, String authData, StringBuilder outSriptResult);

    String getResultTLV();

    boolean abort();

    String getReversalTLV();

    String getUploadScriptTLV();

    String getAppTLVList(String[] tags);

    boolean setEMVTLVList(List<String> tlvList);

    String getCardOrg();

    void setSkipSriptErrorCheck(boolean skip);

    /**
     * 交易过程中需要外部处理的事件
     */
    interface PBOCTransactionHandler {
        /**
         * Candidates arrive as CandidateAppInfo objects, and the answer goes back through
         * handler.select.
         */
        void onSelectApplication(List<CandidateAppInfo> appList, ApplicationSelectionHandler handler);

        void requireAmount(AmountInputHandler handler);

        void confirmCertInfo(String certType, String certNo, CertInfoConfirmHandler handler);

        /**
         * Only a masked card number is passed, together with the card sequence number and the
         * expiry date.
         */
        void confirmCardInfo(String maskedCardNo, String cardSn, String cardExpireDate, CardInfoConfirmHandler handler);

        void cardHolderValidateOnlinePin(PinConfirmHandler handler);

        /**
         * The offline request carries the remaining retry count, while the online request has
         * none; both are answered with confirm(pin) or cancel.
         */
        void cardHolderValidateOfflinePin(int retryTimes, PinConfirmHandler handler);

        void onActionAnalysisResult(int result, String tlvData);

        void onPBOCTransactionFinish(int result, String error);

        /**
         * Buttons are given as label texts, passed together with a default button and a timeout.
         */
        void showDialog(String title, String message, String[] buttons, int defaultButton, int timeout,
                        DialogInterface dialogInterface);
    }

    /** 应用选择结果（序号从1开始） */
    interface ApplicationSelectionHandler {
        void select(int index);
    }

    /** 金额输入完成 */
    interface AmountInputHandler {
        void finish();
    }

    /** 持卡人证件确认 */
    interface CertInfoConfirmHandler {
        void confirm();

        void cancel();

        void notmatch();
    }

    /** 卡号确认 */
    interface CardInfoConfirmHandler {
        void confirm();
    }

    /** 密码输入结果 */
    interface PinConfirmHandler {
        void confirm(byte[] pin);

        void cancel();
    }

    /** 对话框按键结果 */
    interface DialogInterface {
    }
}
