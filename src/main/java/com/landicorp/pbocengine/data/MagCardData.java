/*
 * Plain holder for magnetic stripe card data: the three track texts plus the card number, service
 * code and expiry date. Setters store values as given with no checks, and every field stays null
 * until it is set.
 */
package com.landicorp.pbocengine.data;

/**
 * 磁条卡数据
 */
public class MagCardData {
    private String track1;
    private String track2;
    private String track3;
    private String PAN;
    private String serviceCode;
    private String expireDate;

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getPAN() {
        return PAN;
    }

    public void setPAN(String PAN) {
        this.PAN = PAN;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
