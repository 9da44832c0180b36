// Stand-in for the A8 EMV kernel's CA public key (RID, index, modulus, exponent, expiry, checksum).
package com.landicorp.android.eptapi.emv.data;

public class PublicKeyInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] rid;
    private byte capkIdx;
    private byte hashInd;
    private byte arithInd;
    private byte[] modul;
    private byte[] exponent;
    private byte[] expDate;
    private byte[] checkSum;

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public byte getCapkIdx() {
        return capkIdx;
    }

    public void setCapkIdx(byte capkIdx) {
        this.capkIdx = capkIdx;
    }

    public byte getHashInd() {
        return hashInd;
    }

    public void setHashInd(byte hashInd) {
        this.hashInd = hashInd;
    }

    public byte getArithInd() {
        return arithInd;
    }

    public void setArithInd(byte arithInd) {
        this.arithInd = arithInd;
    }

    public byte[] getModul() {
        return modul;
    }

    public void setModul(byte[] modul) {
        this.modul = modul;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public byte[] getExpDate() {
        return expDate;
    }

    public void setExpDate(byte[] expDate) {
        this.expDate = expDate;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(byte[] checkSum) {
        this.checkSum = checkSum;
    }

}
