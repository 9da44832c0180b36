/*
 * Holds card data as plain Strings: track data in separate plain and cipher fields, plus card
 * number, serial number, validity and other values. There is no logic, so each field is null until
 * its setter runs and each setter simply replaces the value. It is Serializable, so it can be
 * carried inside a serialized OrderInfo, which keeps one in its cardInfo field.
 */
package com.qd.qdcode.entity;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID the JVM computes one from the class shape, so adding or
 * removing a field stops instances serialized earlier from being read back.
 */
public class CardInfo implements Serializable {

    /**
     * Each Plain and Cipher track field is set on its own; nothing in this class keeps a pair
     * consistent.
     */
    private String track2Plain;
    private String track3Plain;
    private String track2Cipher;
    private String track3Cipher;
    private String pan;
    private String pinBlock;
    private String icData;
    private String cardNo;
    private String uId;
    private String cardSerialNumber;
    private String sData;
    private String cardValidThru;
    private String vectorType;

    public String getVectorType() {
        return vectorType;
    }

    public void setVectorType(String vectorType) {
        this.vectorType = vectorType;
    }

    public String getTrack2Plain() {
        return track2Plain;
    }

    public void setTrack2Plain(String track2Plain) {
        this.track2Plain = track2Plain;
    }

    public String getTrack3Plain() {
        return track3Plain;
    }

    public void setTrack3Plain(String track3Plain) {
        this.track3Plain = track3Plain;
    }

    public String getTrack2Cipher() {
        return track2Cipher;
    }

    public void setTrack2Cipher(String track2Cipher) {
        this.track2Cipher = track2Cipher;
    }

    public String getTrack3Cipher() {
        return track3Cipher;
    }

    public void setTrack3Cipher(String track3Cipher) {
        this.track3Cipher = track3Cipher;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    /**
     * The accessor names keep the field's lowercase s, giving getsData and setsData.
     */
    public String getsData() {
        return sData;
    }

    public void setsData(String sData) {
        this.sData = sData;
    }

    public String getCardValidThru() {
        return cardValidThru;
    }

    public void setCardValidThru(String cardValidThru) {
        this.cardValidThru = cardValidThru;
    }
}
