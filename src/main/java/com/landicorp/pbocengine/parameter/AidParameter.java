/*
 * Terminal parameters for one AID, filled from TLV tags by PBOCParameterManager.addAID, kept in
 * memory by AidParameterManager and saved through Java serialization. Most byte arrays hold raw
 * tag values, but the four electronic cash and contactless limits hold the hex text of the value,
 * encoded in GBK. clone gives a deep copy, so a caller can change the copy without touching the
 * stored entry.
 */
package com.landicorp.pbocengine.parameter;

import java.io.Serializable;

/**
 * 一个 AID 的终端参数
 */
public class AidParameter implements Serializable, Cloneable {
    /**
     * Stored lists are written with Java serialization; changing this value makes previously saved
     * files fail to load, so init returns false and the list starts empty.
     */
    private static final long serialVersionUID = 1L;

    /** 应用标识 */
    private byte[] AID;
    /** 1 允许部分匹配 */
    private byte partSelect;
    /** 应用版本号 */
    private byte[] appVerNo;
    private byte[] TACDefault;
    private byte[] TACOnline;
    private byte[] TACDenial;
    /** 最低限额（二进制） */
    private byte[] floorLmt;
    /** 随机选择阈值（二进制） */
    private byte[] lmt;
    private byte[] maxPercent;
    private byte[] percent;
    /** 缺省 DDOL */
    private byte[] DDOL;
    /** 终端联机PIN支持能力 */
    private byte[] tmCap;
    private byte[] tmCapAd;
    /** 电子现金交易限额（GBK 数字串，下同） */
    private byte[] ecLimt;
    /** 非接脱机最低限额 */
    private byte[] rfFloorLmt;
    /** 非接交易限额 */
    private byte[] rfLimt;
    /** 非接 CVM 限额 */
    private byte[] rfCVMLimt;
    /** 电子现金支持标志 */
    private byte ecflag;

    /**
     * Getters return the internal arrays, so writing into a returned array changes this parameter
     * and, for a managed entry, what the next sync saves.
     */
    public byte[] getAID() {
        return AID;
    }

    /**
     * Setters keep the caller's array reference, so later changes to that array show up here.
     */
    public void setAID(byte[] AID) {
        this.AID = AID;
    }

    public byte getPartSelect() {
        return partSelect;
    }

    public void setPartSelect(byte partSelect) {
        this.partSelect = partSelect;
    }

    public byte[] getAppVerNo() {
        return appVerNo;
    }

    public void setAppVerNo(byte[] appVerNo) {
        this.appVerNo = appVerNo;
    }

    public byte[] getTACDefault() {
        return TACDefault;
    }

    public void setTACDefault(byte[] TACDefault) {
        this.TACDefault = TACDefault;
    }

    public byte[] getTACOnline() {
        return TACOnline;
    }

    public void setTACOnline(byte[] TACOnline) {
        this.TACOnline = TACOnline;
    }

    public byte[] getTACDenial() {
        return TACDenial;
    }

    public void setTACDenial(byte[] TACDenial) {
        this.TACDenial = TACDenial;
    }

    public byte[] getFloorLmt() {
        return floorLmt;
    }

    public void setFloorLmt(byte[] floorLmt) {
        this.floorLmt = floorLmt;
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

    public byte[] getPercent() {
        return percent;
    }

    public void setPercent(byte[] percent) {
        this.percent = percent;
    }

    public byte[] getDDOL() {
        return DDOL;
    }

    public void setDDOL(byte[] DDOL) {
        this.DDOL = DDOL;
    }

    public byte[] getTmCap() {
        return tmCap;
    }

    public void setTmCap(byte[] tmCap) {
        this.tmCap = tmCap;
    }

    public byte[] getTmCapAd() {
        return tmCapAd;
    }

    public void setTmCapAd(byte[] tmCapAd) {
        this.tmCapAd = tmCapAd;
    }

    public byte[] getEcLimt() {
        return ecLimt;
    }

    public void setEcLimt(byte[] ecLimt) {
        this.ecLimt = ecLimt;
    }

    public byte[] getRfFloorLmt() {
        return rfFloorLmt;
    }

    public void setRfFloorLmt(byte[] rfFloorLmt) {
        this.rfFloorLmt = rfFloorLmt;
    }

    public byte[] getRfLimt() {
        return rfLimt;
    }

    public void setRfLimt(byte[] rfLimt) {
        this.rfLimt = rfLimt;
    }

    public byte[] getRfCVMLimt() {
        return rfCVMLimt;
    }

    public void setRfCVMLimt(byte[] rfCVMLimt) {
        this.rfCVMLimt = rfCVMLimt;
    }

    public byte getEcflag() {
        return ecflag;
    }

    /**
     * addAID never sets this field, so entries created there keep the default value 0.
     */
    public void setEcflag(byte ecflag) {
        this.ecflag = ecflag;
    }

    /** 各字节数组各自复制，修改副本不影响原参数 */
    @Override
    public AidParameter clone() {
        // super.clone copies the two single-byte fields by value but shares every array with the
        // original, so each non-null array is cloned below; a new array field needs its own line
        // here, or the copy will share it.
        try {
            AidParameter p = (AidParameter) super.clone();
            p.AID = AID == null ? null : AID.clone();
            p.appVerNo = appVerNo == null ? null : appVerNo.clone();
            p.TACDefault = TACDefault == null ? null : TACDefault.clone();
            p.TACOnline = TACOnline == null ? null : TACOnline.clone();
            p.TACDenial = TACDenial == null ? null : TACDenial.clone();
            p.floorLmt = floorLmt == null ? null : floorLmt.clone();
            p.lmt = lmt == null ? null : lmt.clone();
            p.maxPercent = maxPercent == null ? null : maxPercent.clone();
            p.percent = percent == null ? null : percent.clone();
            p.DDOL = DDOL == null ? null : DDOL.clone();
            p.tmCap = tmCap == null ? null : tmCap.clone();
            p.tmCapAd = tmCapAd == null ? null : tmCapAd.clone();
            p.ecLimt = ecLimt == null ? null : ecLimt.clone();
            p.rfFloorLmt = rfFloorLmt == null ? null : rfFloorLmt.clone();
            p.rfLimt = rfLimt == null ? null : rfLimt.clone();
            p.rfCVMLimt = rfCVMLimt == null ? null : rfCVMLimt.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped as an error so
            // clone need not declare the checked exception.
            throw new AssertionError(e);
        }
    }
}
