/*
 * Fluent builder for the Bundle of chip transaction settings. Setters store values, and create
 * copies all ten of them into a new Bundle under fixed keys. Options never set keep their field
 * defaults: false for flags and zero for card type and amount.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.os.Bundle;

public class PBOCBuilder {
    private int cardType = 0;
    /**
     * Stored as an int and passed to the bundle unchanged; no unit conversion or range check
     * happens here.
     */
    private int authAmount = 0;
    private boolean isSupportEC;
    private boolean isSupportQ;
    private boolean isSupportPBOCFirst;
    private boolean isSupportSM;
    private boolean isQPBOCForceOnline;
    /**
     * Merchant name, merchant ID and terminal ID are sent with these defaults unless the matching
     * setter is called before create.
     */
    private String merchantName = "Fujian LANDI Commercial Equipment Co.,Ltd";
    private String merchantId = "350003000000001";
    private String terminalId = "88888888";

    public PBOCBuilder() {
    }

    public PBOCBuilder cardType(int cardType) {
        this.cardType = cardType;
        return this;
    }

    public PBOCBuilder authAmount(int authAmount) {
        this.authAmount = authAmount;
        return this;
    }

    public PBOCBuilder supprotEC() {
        this.isSupportEC = true;
        return this;
    }

    public PBOCBuilder supportQ() {
        this.isSupportQ = true;
        return this;
    }

    public PBOCBuilder supportPBOCFirst() {
        this.isSupportPBOCFirst = true;
        return this;
    }

    public PBOCBuilder supportSM() {
        this.isSupportSM = true;
        return this;
    }

    public PBOCBuilder forceQPBOCOnline() {
        this.isQPBOCForceOnline = true;
        return this;
    }

    /**
     * These setters accept any value, including null, and store it as given for create to put in
     * the bundle.
     */
    public PBOCBuilder merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PBOCBuilder merchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public PBOCBuilder terminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    public Bundle create() {
        Bundle bundle = new Bundle();
        bundle.putInt("cardType", this.cardType);
        bundle.putInt("authAmount", this.authAmount);
        bundle.putBoolean("isSupportEC", this.isSupportEC);
        bundle.putBoolean("isSupportQ", this.isSupportQ);
        bundle.putBoolean("isSupportPBOCFirst", this.isSupportPBOCFirst);
        bundle.putBoolean("isSupportSM", this.isSupportSM);
        bundle.putBoolean("isQPBOCForceOnline", this.isQPBOCForceOnline);
        bundle.putString("merchantName", this.merchantName);
        bundle.putString("merchantId", this.merchantId);
        bundle.putString("terminalId", this.terminalId);
        return bundle;
    }
}
