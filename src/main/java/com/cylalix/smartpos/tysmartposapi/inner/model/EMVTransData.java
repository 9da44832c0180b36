/*
 * Holds the inputs of one EMV transaction as plain mutable fields, filled by the caller and passed
 * to EMVDevice.emvProcess or emvApplicationSelection. No field is checked or derived: each setter
 * stores its argument as given. Until set, the primitive fields read 0 or false, and the string
 * and map fields read null. setExtField keeps the caller's map itself, not a copy, so later
 * changes to that map show up here.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import java.util.Map;

/**
 * EMV 交易数据
 */
public class EMVTransData {

    /**
     * Kept as an int, so no amount above 2147483647 (Integer.MAX_VALUE) fits, and this class
     * applies no unit or decimal scale to it.
     */
    private int amount;
    private byte transType;
    /**
     * Date and time are separate unchecked strings; toString joins them with no separator, so date
     * "X" and time "Y" print as "XY".
     */
    private String transDate;
    private String transTime;
    private boolean supportSM;
    private boolean cardAuth;
    private boolean forceOnline;
    private boolean supportEC;
    private boolean supportCVM;
    private int flow;
    private int channelType;
    private Map<String, Object> extField;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public boolean isSupportSM() {
        return supportSM;
    }

    public void setSupportSM(boolean supportSM) {
        this.supportSM = supportSM;
    }

    public boolean isCardAuth() {
        return cardAuth;
    }

    public void setCardAuth(boolean cardAuth) {
        this.cardAuth = cardAuth;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    public boolean isSupportCVM() {
        return supportCVM;
    }

    public void setSupportCVM(boolean supportCVM) {
        this.supportCVM = supportCVM;
    }

    public int getFlow() {
        return flow;
    }

    public void setFlow(int flow) {
        this.flow = flow;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public Map<String, Object> getExtField() {
        return extField;
    }

    public void setExtField(Map<String, Object> extField) {
        this.extField = extField;
    }

    @Override
    public String toString() {
        // Leaves out supportSM, cardAuth, supportEC, supportCVM and extField, so log lines built
        // from it do not show those settings.
        return "EMVTransData{amount=" + amount + ", transType=" + transType + ", date=" + transDate + transTime
                + ", flow=" + flow + ", channel=" + channelType + ", forceOnline=" + forceOnline + "}";
    }
}
