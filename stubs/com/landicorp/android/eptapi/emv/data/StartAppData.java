// Stand-in for the A8 EMV kernel's start-of-application data (transaction type, amounts, date, time).
package com.landicorp.android.eptapi.emv.data;

public class StartAppData {
    private byte transType;
    private int authAmount;
    private int otherAmount;
    private byte[] date;
    private byte[] time;

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public int getAuthAmount() {
        return authAmount;
    }

    public void setAuthAmount(int authAmount) {
        this.authAmount = authAmount;
    }

    public int getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(int otherAmount) {
        this.otherAmount = otherAmount;
    }

    public byte[] getDate() {
        return date;
    }

    public void setDate(byte[] date) {
        this.date = date;
    }

    public byte[] getTime() {
        return time;
    }

    public void setTime(byte[] time) {
        this.time = time;
    }

}
