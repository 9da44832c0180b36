/*
 * Callbacks the EMV kernel makes during a transaction. Some of them return the caller's choice: an
 * int for app selection, card number confirmation, certificate check and amount input, and a
 * PINResult for cardholder PIN entry.
 */
package com.cylalix.smartpos.tysmartposapi.modules.emv;

import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;

import java.util.List;

/**
 * EMV 交易过程回调
 */
public interface EMVTransListener {

    void onEmvTerGetInputDisp(byte[] data);

    void onOffLinePinVerify(boolean isSuccess);

    void onOffLinePinLastTimeVerify(int remainTimes);

    int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect);

    int onConfirmCardNo(String cardNo);

    int onCertVerfiy(String certType, String certNo);

    PINResult onCardHolderPwd(boolean isOnlinePin, int offlinePinLeftTimes);

    int onInputAmount();

    /**
     * 需要联机时回调，交易继续等待 tradeResponse
     */
    void onRequestOnline();

    /**
     * 交易结束：0 成功，1 失败，2 应答数据格式错误，负数为错误
     */
    void onTransResult(int result);
}
