/*
 * Plain holder for an outcome: one of the four StartPBOCResultOption values plus optional password
 * and IC card byte arrays, each null until set. The getters return the stored arrays themselves,
 * not copies.
 */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {

    public enum StartPBOCResultOption {
        APPROVE, DENIAL, ONLINE_REQUEST, IC_FALL_BACK,
    }

    private byte[] pwdData;

    private StartPBOCResultOption option = null;

    private byte[] icCardData = null;

    public byte[] getPwdData() {
        return pwdData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }

    public StartPBOCResultOption getOption() {
        return option;
    }

    public void setOption(StartPBOCResultOption option) {
        this.option = option;
    }

    public byte[] getICCardData() {
        return icCardData;
    }

    public void setICCardData(byte[] icCardData) {
        this.icCardData = icCardData;
    }
}
