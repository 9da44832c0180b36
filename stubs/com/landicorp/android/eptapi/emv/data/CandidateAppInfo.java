// Stand-in for the A8 EMV kernel's candidate application of the card (AID, label, preferred name, priority).
package com.landicorp.android.eptapi.emv.data;

public class CandidateAppInfo {
    private byte[] AID;
    private byte[] appLabel = new byte[0];
    private byte[] APN = new byte[0];
    private byte priority;
    private byte issCTIndexFlag;

    public byte[] getAID() {
        return AID;
    }

    public void setAID(byte[] AID) {
        this.AID = AID;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(byte[] appLabel) {
        this.appLabel = appLabel;
    }

    public byte[] getAPN() {
        return APN;
    }

    public void setAPN(byte[] APN) {
        this.APN = APN;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getIssCTIndexFlag() {
        return issCTIndexFlag;
    }

    public void setIssCTIndexFlag(byte issCTIndexFlag) {
        this.issCTIndexFlag = issCTIndexFlag;
    }

}
