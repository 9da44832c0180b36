/*
 * Answers every EMVTransListener prompt at once with fixed values, so a transaction can run with
 * no screen. Application choice, card number, certificate and amount prompts all get 0, and the
 * cardholder PIN prompt gets a PINResult with result code 1. The notification callbacks (display
 * text, offline PIN outcome, online request, final result) do nothing, so a caller using this
 * class hears nothing from them.
 */
package com.cylalix.smartpos.emv.trade;

import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

import java.util.List;

/**
 * 无界面交易使用的默认回调：选第一个应用、确认卡号与证件、不输脱机密码、需要联机时直接继续
 */
public class DefaultListener implements EMVTransListener {

    @Override
    public void onEmvTerGetInputDisp(byte[] data) {
    }

    @Override
    public void onOffLinePinVerify(boolean isSuccess) {
    }

    @Override
    public void onOffLinePinLastTimeVerify(int remainTimes) {
    }

    @Override
    public int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) {
        return 0;
    }

    @Override
    public int onConfirmCardNo(String cardNo) {
        return 0;
    }

    @Override
    public int onCertVerfiy(String certType, String certNo) {
        return 0;
    }

    @Override
    public PINResult onCardHolderPwd(boolean isOnlinePin, int offlinePinLeftTimes) {
        PINResult result = new PINResult();
        result.setResultCode(1);
        return result;
    }

    @Override
    public int onInputAmount() {
        return 0;
    }

    @Override
    public void onRequestOnline() {
    }

    @Override
    public void onTransResult(int result) {
    }
}
