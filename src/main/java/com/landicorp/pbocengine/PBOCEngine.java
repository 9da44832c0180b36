/*
 * Declares the engine's public surface: card detection reported through CheckCardListener, a PBOC
 * flow started with a transaction type and driven through PBOCHandler callbacks, AID and RID
 * parameter updates, and methods that feed amounts, application choices, confirmations, PINs and
 * online results back into the engine. Card and engine data are read back as TLV text, as raw
 * bytes for one tag, or as values looked up by key. PBOCFactory supplies the single implementation
 * instance.
 */
package com.landicorp.pbocengine;

import android.os.Bundle;

import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;

import java.util.List;

/**
 * PBOC/EMV 交易引擎接口：检卡、PBOC流程、参数更新、联机结果导入。
 */
public interface PBOCEngine {

    void checkCard(Bundle option, int timeout, CheckCardListener listener);

    void stopCheckCard();

    void startPBOC(int transType, Bundle intent, PBOCHandler handler);

    void abortPBOC();

    boolean updateAID(int operation, String aid);

    boolean updateRID(int operation, String rid);

    void importAmount(int amount);

    void importAppSelect(int appIndex);

    void importCardConfirmResult(boolean isConfirm);

    void importPin(int result, byte[] pin);

    void importCertConfirmResult(int confirmOpt);

    /**
     * Online result processing reports back through its own OnlineResultHandler, not through the
     * PBOCHandler given to startPBOC.
     */
    void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler);

    void setEMVData(List<String> tlvDataList);

    String getAppTLVList(String[] tags);

    byte[] getCardData(String tag);

    String getPBOCData(String key);

    CandidateAppInfo getCandidateAppInfo();

    void readUPCard(UPCardListener listener);

    /**
     * 检卡结果回调
     */
    interface CheckCardListener {
        void onCardSwiped(Bundle data);

        void onCardPowerUp();

        void onCardActivate();

        void onError(int error, String message);

        void onTimeout();
    }

    /**
     * PBOC流程回调
     */
    interface PBOCHandler {
        void onSelectApplication(List<String> appList);

        void onRequestAmount();

        void onConfirmCertInfo(String certType, String certNo);

        void onConfirmCardInfo(Bundle cardInfo);

        void onRequestInputPIN(boolean isOnlinePin, int retryTimes);

        void onTransactionResult(int result, Bundle data);

        void onRequestOnlineProcess(Bundle data);
    }

    /**
     * 联机结果处理回调
     */
    interface OnlineResultHandler {
        void onProccessResult(int result, Bundle data);
    }

    /**
     * 银联卡读卡回调
     */
    interface UPCardListener {
        void onRead(Bundle data);

        void onError(int error, String message);
    }
}
