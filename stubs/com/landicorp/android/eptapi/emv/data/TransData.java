// Stand-in for the A8 EMV kernel's transaction result data (TVR, TSI, cryptogram, issuer script results).
package com.landicorp.android.eptapi.emv.data;

public class TransData {
    private byte[] TVR = new byte[5];
    private byte[] TSI = new byte[2];
    private byte[] ARC = new byte[0];
    private byte numIssSrptRslt;
    private byte[] issSrptRslt;
    private byte[] AC;
    private byte[] issAppDt;
    private byte CIDFlag;
    private byte CID;
    private byte[] unpreNumber;
    private byte[] ATC;
    private byte[] AIP;
    private byte[] CVMR;

    public byte[] getTVR() {
        return TVR;
    }

    public void setTVR(byte[] TVR) {
        this.TVR = TVR;
    }

    public byte[] getTSI() {
        return TSI;
    }

    public void setTSI(byte[] TSI) {
        this.TSI = TSI;
    }

    public byte[] getARC() {
        return ARC;
    }

    public void setARC(byte[] ARC) {
        this.ARC = ARC;
    }

    public byte getNumIssSrptRslt() {
        return numIssSrptRslt;
    }

    public void setNumIssSrptRslt(byte numIssSrptRslt) {
        this.numIssSrptRslt = numIssSrptRslt;
    }

    public byte[] getIssSrptRslt() {
        return issSrptRslt;
    }

    public void setIssSrptRslt(byte[] issSrptRslt) {
        this.issSrptRslt = issSrptRslt;
    }

    public byte[] getAC() {
        return AC;
    }

    public void setAC(byte[] AC) {
        this.AC = AC;
    }

    public byte[] getIssAppDt() {
        return issAppDt;
    }

    public void setIssAppDt(byte[] issAppDt) {
        this.issAppDt = issAppDt;
    }

    public byte getCIDFlag() {
        return CIDFlag;
    }

    public void setCIDFlag(byte CIDFlag) {
        this.CIDFlag = CIDFlag;
    }

    public byte getCID() {
        return CID;
    }

    public void setCID(byte CID) {
        this.CID = CID;
    }

    public byte[] getUnpreNumber() {
        return unpreNumber;
    }

    public void setUnpreNumber(byte[] unpreNumber) {
        this.unpreNumber = unpreNumber;
    }

    public byte[] getATC() {
        return ATC;
    }

    public void setATC(byte[] ATC) {
        this.ATC = ATC;
    }

    public byte[] getAIP() {
        return AIP;
    }

    public void setAIP(byte[] AIP) {
        this.AIP = AIP;
    }

    public byte[] getCVMR() {
        return CVMR;
    }

    public void setCVMR(byte[] CVMR) {
        this.CVMR = CVMR;
    }

}
