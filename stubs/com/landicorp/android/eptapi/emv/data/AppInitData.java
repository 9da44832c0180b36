// Stand-in for the A8 EMV kernel's application initialisation data (DDOL, TACs, limits, merchant and terminal ids).
package com.landicorp.android.eptapi.emv.data;

public class AppInitData {
    private byte[] DDOL;
    private byte[] appVersion;
    private byte[] percent;
    private byte[] lmt;
    private byte[] maxPercent;
    private byte[] TACDefault;
    private byte[] TACDenial;
    private byte[] TACOnline;
    private byte[] TDOL;
    private byte transactionCategoryCode;
    private byte riskManageCheckFlag;
    private byte[] merchantID;
    private byte[] merchantNameAndLocation;
    private byte[] terminalID;
    private byte[] floorLimit;

    public byte[] getDDOL() {
        return DDOL;
    }

    public void setDDOL(byte[] DDOL) {
        this.DDOL = DDOL;
    }

    public byte[] getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(byte[] appVersion) {
        this.appVersion = appVersion;
    }

    public byte[] getPercent() {
        return percent;
    }

    public void setPercent(byte[] percent) {
        this.percent = percent;
    }

    public byte[] getLmt() {
        return lmt;
    }

    public void setLmt(byte[] lmt) {
        this.lmt = lmt;
    }

    public byte[] getMaxPercent() {
        return maxPercent;
    }

    public void setMaxPercent(byte[] maxPercent) {
        this.maxPercent = maxPercent;
    }

    public byte[] getTACDefault() {
        return TACDefault;
    }

    public void setTACDefault(byte[] TACDefault) {
        this.TACDefault = TACDefault;
    }

    public byte[] getTACDenial() {
        return TACDenial;
    }

    public void setTACDenial(byte[] TACDenial) {
        this.TACDenial = TACDenial;
    }

    public byte[] getTACOnline() {
        return TACOnline;
    }

    public void setTACOnline(byte[] TACOnline) {
        this.TACOnline = TACOnline;
    }

    public byte[] getTDOL() {
        return TDOL;
    }

    public void setTDOL(byte[] TDOL) {
        this.TDOL = TDOL;
    }

    public byte getTransactionCategoryCode() {
        return transactionCategoryCode;
    }

    public void setTransactionCategoryCode(byte transactionCategoryCode) {
        this.transactionCategoryCode = transactionCategoryCode;
    }

    public byte getRiskManageCheckFlag() {
        return riskManageCheckFlag;
    }

    public void setRiskManageCheckFlag(byte riskManageCheckFlag) {
        this.riskManageCheckFlag = riskManageCheckFlag;
    }

    public byte[] getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(byte[] merchantID) {
        this.merchantID = merchantID;
    }

    public byte[] getMerchantNameAndLocation() {
        return merchantNameAndLocation;
    }

    public void setMerchantNameAndLocation(byte[] merchantNameAndLocation) {
        this.merchantNameAndLocation = merchantNameAndLocation;
    }

    public byte[] getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(byte[] terminalID) {
        this.terminalID = terminalID;
    }

    public byte[] getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }

}
