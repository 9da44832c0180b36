/*
 * Carries the state of one payment order as a mutable bean: merchant, device and terminal
 * identity, amounts and codes, batch and original-transaction references, location, card data and
 * the card channel's request and response messages. Beyond getters and setters there is no logic,
 * so every field starts at its Java default (null, 0 or false) and each setter replaces the value
 * without validation or copying. One instance is filled in as values become known and read back
 * later. As it implements Serializable, default serialization also walks the nested CardInfo,
 * DocNo21 and both Pos8583 objects, so each must be serializable whenever it is non-null.
 */
package com.qd.qdcode.entity;

import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or retyping any field changes it and prevents reading instances serialized before the change.
 */
public class OrderInfo implements Serializable {

    /**
     * A boxed Long, so it stays null until set, unlike the int fields paramsType and operateType,
     * which read as 0; unboxing an unset value into a long throws NullPointerException.
     */
    private Long userId;
    private int paramsType;
    private String payOrderId;
    private String mchName;
    private String mchNo;
    private String mallId;
    private String deptId;
    private String mallOrderId;
    private String deviceSn;
    private String devicePn;
    private String deviceType;
    /**
     * These identifiers are kept as Strings, so leading zeros survive as given.
     */
    private String tn;                        //交易单号
    private String terminalNo;                //设备号
    private String merchantCode;              //商户号
    private String transCode;
    private String transType;                //交易类型

    /**
     * Stored as text with no parsing, so its format is whatever the setter received.
     */
    private String transDate;              //交易时间
    /**
     * Amounts are kept as text and never checked here; LandiMPosUtil.amountFormat, for one,
     * accepts only a decimal integer string, turning "1500" into "000000001500" and throwing
     * NumberFormatException for "15.00".
     */
    private String transAmount;
    private String preAuthFinishAmount;        //预授权完成金额
    private String payChannel;
    private String payChannelName;
    private String processType;
    /**
     * The request and response are held as separate objects, independent of the String pos8583
     * field below; setting one never updates the others.
     */
    private Pos8583 pos8583rsp;
    private Pos8583 pos8583req;

    private String appCode;
    private String batchNo;//批次号
    /**
     * These two field names start with a capital letter, so their setters assign them without
     * this, since the parameter names differ only in case.
     */
    private String OriginalBatchNo;//原批次号
    private String OriginalTn;//原交易单号
    private String lastSignInDate;//最后签到日期
    private String tradeKey;
    private String encryptKey;

    /**
     * Both flags are Strings, so their accepted values are decided by the code that reads them,
     * unlike the boolean isPwdAndSignFree, which defaults to false.
     */
    private String isUserPayFree;       //免密是否打开
    private String isDiffCard;       //跨行是否打开
    private int operateType;             //免密新增还是解绑
    /**
     * With a boolean field named isPwdAndSignFree the accessors are isPwdAndSignFree() and
     * setPwdAndSignFree(), so java.beans introspection reports a property named pwdAndSignFree,
     * while field-based mappers see isPwdAndSignFree.
     */
    private boolean isPwdAndSignFree;    //免密是否可以，true可以，false不可以
    private String userRealName;
    private String userPhone;

    private String longitude;//经度
    private String latitude;//纬度
    private String address;//地址

    private String authCode;
    private String remark;

    private String ip;
    /**
     * A plain String kept apart from the pos8583req and pos8583rsp objects above; nothing in this
     * class converts between them.
     */
    private String pos8583;
    private String referNo;    //参考号

    private String deviceCardData;
    /**
     * Holds a count as a String, so any arithmetic on it needs parsing first, and null means it
     * was never set.
     */
    private String stateUploadListSize;
    /**
     * The reference is stored as passed, so later changes to that CardInfo object are visible
     * through this order, and two orders given the same instance share it.
     */
    private CardInfo cardInfo;

    private String callBackUrl;

    private String walletId;
    private String apduRes;
    private DocNo21 docNo21;//文件21
    private String fn62;
    private String issuingBank;//发卡银行
    private String acquiringBank;//收单银行
    private String originalDate;
    private String fn39;
    private String authNo;//授权码
    private String versionName;
    private String updateTime;
    private String packageName;
    private String deviceLicence;
    private String purchasePrintId;
    private String netId;

    /**
     * This accessor pair comes before the field it uses, declared below; Java allows that because
     * a field's position in the class does not matter to methods.
     */
    public String getInstitutionOrderId() {
        return institutionOrderId;
    }

    public void setInstitutionOrderId(String institutionOrderId) {
        this.institutionOrderId = institutionOrderId;
    }

    private String institutionOrderId;//订单号

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getAuthNo() {
        return authNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getDeviceLicence() {
        return deviceLicence;
    }

    public void setDeviceLicence(String deviceLicence) {
        this.deviceLicence = deviceLicence;
    }

    public String getLastSignInDate() {
        return lastSignInDate;
    }

    public void setLastSignInDate(String lastSignInDate) {
        this.lastSignInDate = lastSignInDate;
    }

    public String getTradeKey() {
        return tradeKey;
    }

    public void setTradeKey(String tradeKey) {
        this.tradeKey = tradeKey;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }

    public String getMallOrderId() {
        return mallOrderId;
    }

    public void setMallOrderId(String mallOrderId) {
        this.mallOrderId = mallOrderId;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    /**
     * The deviceSn getter and setter are split by other accessors; their order has no effect.
     */
    public String getDevicePn() {
        return devicePn;
    }

    public void setDevicePn(String devicePn) {
        this.devicePn = devicePn;
    }

    public String getStateUploadListSize() {
        return stateUploadListSize;
    }

    public void setStateUploadListSize(String stateUploadListSize) {
        this.stateUploadListSize = stateUploadListSize;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getTn() {
        return tn;
    }

    public void setTn(String tn) {
        this.tn = tn;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getTransCode() {
        return transCode;
    }

    public void setTransCode(String transCode) {
        this.transCode = transCode;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    /**
     * Kept apart from transAmount; neither setter touches the other field.
     */
    public String getPreAuthFinishAmount() {
        return preAuthFinishAmount;
    }

    public void setPreAuthFinishAmount(String preAuthFinishAmount) {
        this.preAuthFinishAmount = preAuthFinishAmount;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getMchName() {
        return mchName;
    }

    public void setMchName(String mchName) {
        this.mchName = mchName;
    }

    public String getMchNo() {
        return mchNo;
    }

    public void setMchNo(String mchNo) {
        this.mchNo = mchNo;
    }

    public String getMallId() {
        return mallId;
    }

    public void setMallId(String mallId) {
        this.mallId = mallId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getPayChannelName() {
        return payChannelName;
    }

    public void setPayChannelName(String payChannelName) {
        this.payChannelName = payChannelName;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    /**
     * Reads 0 when never set, so 0 cannot tell an unset value from a deliberate 0.
     */
    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public boolean isPwdAndSignFree() {
        return isPwdAndSignFree;
    }

    /**
     * The parameter drops the is prefix, so the assignment below writes the field directly without
     * this.
     */
    public void setPwdAndSignFree(boolean pwdAndSignFree) {
        isPwdAndSignFree = pwdAndSignFree;
    }

    public String getIsUserPayFree() {
        return isUserPayFree;
    }

    public void setIsUserPayFree(String isUserPayFree) {
        this.isUserPayFree = isUserPayFree;
    }

    public String getIsDiffCard() {
        return isDiffCard;
    }

    public void setIsDiffCard(String isDiffCard) {
        this.isDiffCard = isDiffCard;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getOriginalBatchNo() {
        return OriginalBatchNo;
    }

    public void setOriginalBatchNo(String originalBatchNo) {
        OriginalBatchNo = originalBatchNo;
    }

    public String getOriginalTn() {
        return OriginalTn;
    }

    public void setOriginalTn(String originalTn) {
        OriginalTn = originalTn;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPos8583() {
        return pos8583;
    }

    public void setPos8583(String pos8583) {
        this.pos8583 = pos8583;
    }

    public String getReferNo() {
        return referNo;
    }

    public void setReferNo(String referNo) {
        this.referNo = referNo;
    }

    public String getDeviceCardData() {
        return deviceCardData;
    }

    public void setDeviceCardData(String deviceCardData) {
        this.deviceCardData = deviceCardData;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * Returns the stored object itself, so changes a caller makes to it also change what this
     * order holds.
     */
    public Pos8583 getPos8583rsp() {
        return pos8583rsp;
    }

    public void setPos8583rsp(Pos8583 pos8583rsp) {
        this.pos8583rsp = pos8583rsp;
    }

    public Pos8583 getPos8583req() {
        return pos8583req;
    }

    public void setPos8583req(Pos8583 pos8583req) {
        this.pos8583req = pos8583req;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getApduRes() {
        return apduRes;
    }

    public void setApduRes(String apduRes) {
        this.apduRes = apduRes;
    }

    /**
     * Like the other object fields, the DocNo21 is shared by reference, not copied.
     */
    public DocNo21 getDocNo21() {
        return docNo21;
    }

    public void setDocNo21(DocNo21 docNo21) {
        this.docNo21 = docNo21;
    }

    public int getParamsType() {
        return paramsType;
    }

    public void setParamsType(int paramsType) {
        this.paramsType = paramsType;
    }

    /**
     * fn62 and fn39 are stored as raw Strings with no format check.
     */
    public String getFn62() {
        return fn62;
    }

    public void setFn62(String fn62) {
        this.fn62 = fn62;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public void setIssuingBank(String issuingBank) {
        this.issuingBank = issuingBank;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }

    public String getOriginalDate() {
        return originalDate;
    }

    public void setOriginalDate(String originalDate) {
        this.originalDate = originalDate;
    }

    public String getFn39() {
        return fn39;
    }

    public void setFn39(String fn39) {
        this.fn39 = fn39;
    }

    /**
     * purchasePrintId and netId are plain Strings with no defaults and read back as null until
     * set.
     */
    public String getPurchasePrintId() {
        return purchasePrintId;
    }

    public void setPurchasePrintId(String purchasePrintId) {
        this.purchasePrintId = purchasePrintId;
    }

    public String getNetId() {
        return netId;
    }

    public void setNetId(String netId) {
        this.netId = netId;
    }
}
