/*
 * Plain parameter bean read by PrivaDorMPOS.startPBOC. That method packs the amounts, date and
 * time into BCD EMV tags and passes the force-online and interface flags to the reader's EMV
 * process.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * Terminal data for a PBOC start: transaction type (9C), amounts as 12 digits in minor units,
 * date yyMMdd and time HHmmss, and which card interfaces the transaction may use.
 */
public class StartPBOCParam {

    /**
     * Sent as the single byte of tag 9C.
     */
    private byte transactionType;

    /**
     * Becomes tag 9F02 and is also the amount given to the online PIN prompt. For example,
     * "000000000150" packs to 00 00 00 00 01 50.
     */
    private String authorizedAmount;

    /**
     * Becomes tag 9F03. bcd() keeps null as null, so an unset value reaches the tag as null.
     */
    private String otherAmount;

    /**
     * Packed two digits per byte into tag 9A.
     */
    private String date;

    /**
     * Packed into tag 9F21, so "093005" gives 09 30 05.
     */
    private String time;

    /**
     * Inverted before use, so true turns the contact interface off in startEMVProcess.
     */
    private boolean forbidContactCard;

    /**
     * Passed to startEMVProcess as is.
     */
    private boolean forceOnline;

    private boolean forbidMagicCard;

    /**
     * Also inverted, so true turns the contactless interface off.
     */
    private boolean forbidContactlessCard;

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isForbidContactCard() {
        return forbidContactCard;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isForbidMagicCard() {
        return forbidMagicCard;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public boolean isForbidContactlessCard() {
        return forbidContactlessCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }
}
