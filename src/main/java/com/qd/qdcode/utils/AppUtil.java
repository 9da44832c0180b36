/*
 * Keeps the terminal's sign-in and transaction state between runs in two stores. ACache, reached
 * through the given Context, holds the sign-in date and the purchase print id. Every other value
 * goes to named custom files on the device block obtained from DeviceFactory. Each value has a
 * setter and a getter that share one key string. Several getters substitute defaults when nothing
 * is stored, and getLocalTn advances and saves the serial number on every call. A failed operation
 * of type 15 or 23 is kept as a single JSON record until it is cleared.
 */
package com.qd.qdcode.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.qd.common.commonutils.ACache;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.TimeUtil;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;

public class AppUtil {

    /**
     * Parses the argument as a decimal int and left-pads its lowercase hex form with zeros to 12
     * characters, e.g. "255" → "ff" → "0000000000ff". A non-numeric or out-of-range string throws
     * NumberFormatException, and a negative value gives its 8-digit two's-complement hex, padded
     * to 12.
     */
    public static String hexWithLeftPadding(String paramStr) {
        int intNum = Integer.parseInt(paramStr);
        String hexStr = Integer.toHexString(intNum);
        while (hexStr.length() < 12) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    /**
     * 判断今天是否已经签到
     */
    public static boolean isSignInToday(Context context) {
        String signInDate = ACache.get(context).getAsString("SING_IN_DATE");
        // A missing or empty date counts as not signed in; otherwise the stored string is handed
        // to TimeUtil.isToday.
        if(TextUtils.isEmpty(signInDate)){
            return false;
        }
        return TimeUtil.isToday(signInDate);
    }

    /**
     * 记录签到日期为当日
     */
    public static void setSingInCurrentDate(Context context) {
        String currentDay = TimeUtil.getCurrentDay();
        // Writes the same SING_IN_DATE key that isSignInToday reads.
        ACache.get(context).put("SING_IN_DATE", currentDay);
    }

    /**
     * 清除已记录的签到日期
     */
    public static void clearSingInCurrentDate(Context context) {
        // Writes an empty string rather than removing the key, and isSignInToday treats that the
        // same as never having signed in.
        ACache.get(context).put("SING_IN_DATE", "");
    }

    /**
     * 保存客户号
     */
    public static void setPurchasePrintId(Context context, String customerNo) {
        // An empty id is skipped, so this cannot clear an id that is already stored.
        if(!TextUtils.isEmpty(customerNo)) {
            ACache.get(context).put("PURCHASE_PRINT_ID", customerNo);
        }
    }

    /**
     * 获取客户号
     */
    public static String getPurchasePrintId(Context context) {
        String customerNo = ACache.get(context).getAsString("PURCHASE_PRINT_ID");
        return customerNo;
    }

    /**
     * 存入签到终端号
     */
    public static void setTerminalNo(String terminalNo) {
        // As with the other guarded setters here, an empty value is ignored and the previous one
        // stays stored.
        if(!TextUtils.isEmpty(terminalNo)) {
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_TERMINAL_NO", terminalNo);
        }
    }

    /**
     * 获取签到终端号
     */
    public static String getTerminalNo() {
        return DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SING_IN_TERMINAL_NO");
    }

    /**
     * 保存签到的商户号
     */
    public static void setMerchantCode(String merchantCode) {
        if(!TextUtils.isEmpty(merchantCode)) {
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_MERCHANT_CODE", merchantCode);
        }
    }

    /**
     * 获取签到的商户号
     */
    public static String getMerchantCode() {
        IDeviceBlock deviceBlock = DeviceFactory.getInstance().getDeviceBlock();
        LogUtils.logd("本地保存的商户号：" + deviceBlock.loadCustomFile("SING_IN_MERCHANT_CODE"));
        return deviceBlock.loadCustomFile("SING_IN_MERCHANT_CODE");
    }

    /**
     * 保存签到的批次号
     */
    public static void setBatchNo(String batchNo) {
        // Unguarded: an empty value is written through, after which getBatchNo reports "000001".
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_BATCH_NO", batchNo);
    }

    /**
     * 获取签到的批次号
     *
     * @return 获取批次号，若为空，则手动添加默认值
     */
    public static String getBatchNo() {
        IDeviceBlock deviceBlock = DeviceFactory.getInstance().getDeviceBlock();
        // The "000001" fallback is only returned, never saved, so the stored file stays empty
        // until setBatchNo is called.
        if (TextUtils.isEmpty(deviceBlock.loadCustomFile("SING_IN_BATCH_NO"))) {
            return "000001";
        } else {
            return deviceBlock.loadCustomFile("SING_IN_BATCH_NO");
        }
    }

    /**
     * 保存免密免签标识
     */
    public static void setPwdFreeFlag(String pwdFreeFlag) {
        // Written without a check, so an empty value makes getPwdFreeFlag fall back to "0".
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_PWD_FREE_FLAG", pwdFreeFlag);
    }

    /**
     * 获取免密免签标识，若未设置，则默认为0
     *
     * @return 返回免密免签标识，默认为0
     */
    public static String getPwdFreeFlag() {
        IDeviceBlock deviceBlock = DeviceFactory.getInstance().getDeviceBlock();
        if (TextUtils.isEmpty(deviceBlock.loadCustomFile("SING_PWD_FREE_FLAG"))) {
            return "0";
        } else {
            return deviceBlock.loadCustomFile("SING_PWD_FREE_FLAG");
        }
    }

    /**
     * 保存免密限额
     */
    public static void setPwdFreeAmount(String pwdFreeMerchantAmount) {
        // Also unguarded; an empty amount makes getPwdFreeAmount report "0".
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_PWD_FREE_AMOUNT", pwdFreeMerchantAmount);
    }

    /**
     * 获取免密限额，若未设置，则为0
     *
     * @return 返回免密限额，默认为0
     */
    public static String getPwdFreeAmount() {
        IDeviceBlock deviceBlock = DeviceFactory.getInstance().getDeviceBlock();
        if (TextUtils.isEmpty(deviceBlock.loadCustomFile("SING_PWD_FREE_AMOUNT"))) {
            return "0";
        } else {
            return deviceBlock.loadCustomFile("SING_PWD_FREE_AMOUNT");
        }
    }

    /**
     * 获取流水号，每次获取时会将流水号自增一次并保存
     */
    public static String getLocalTn() {
        // Derives the next number from the last saved one and stores it before returning, so each
        // call uses up one number; e.g. a stored "000041" parses to 41 and becomes "42" before
        // padding.
        String currentTn = getCurrentTn();
        String tn;
        // First use, or the stored value is empty: start from 1.
        if (TextUtils.isEmpty(currentTn)) {
            tn = "1";
            // Both branches pad with the same arguments, so the first number and later ones are
            // stored in the same form.
            tn = SecurityUtil.padding(tn, 6, 1, 1);
            LogUtils.logd("初始化TN：" + tn);
        } else {
            // A non-numeric stored value throws NumberFormatException here; after resetTn the
            // stored "000000" parses to 0, so the next number is 1.
            int tnInt = Integer.parseInt(currentTn);
            tn = String.valueOf(tnInt + 1);
            tn = SecurityUtil.padding(tn, 6, 1, 1);
        }
        // This save is what lets the next call continue from this number.
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_TN", tn);
        return tn;
    }

    /**
     * 获取当前流水号
     */
    public static String getCurrentTn() {
        String tn = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SING_IN_TN");
        return tn;
    }

    /**
     * 流水号需要重置为0
     */
    public static void resetTn() {
        // Stored as "000000" rather than left empty, so getLocalTn takes the increment branch and
        // still yields 1.
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_TN", "000000");
    }

    /**
     * 存入签到成功后返回的门店号
     */
    public static void setStoreCode(String storeCode){
        // Unguarded, unlike the key and id setters below, so an empty store code overwrites the
        // previous one.
        DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_STORE_CODE",storeCode);
    }

    /**
     * 获取签到成功后返回的门店号
     */
    public static String getStoreCode(){
        String storeCode = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SING_IN_STORE_CODE");
        return storeCode;
    }

    /**
     * 保存解析出来的工作密钥
     */
    public static void setTradeKey(String tradeKey){
        if(!TextUtils.isEmpty(tradeKey)){
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_TRADE_KEY", tradeKey);
        }
    }

    /**
     * 获取工作密钥
     */
    public static String getTradeKey(){
        String tradeKey = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SING_IN_TRADE_KEY");
        return tradeKey;
    }

    /**
     * 保存解析出来的加密密钥
     */
    public static void setEncryptKey(String encryptKey){
        if(!TextUtils.isEmpty(encryptKey)){
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SING_IN_ENCRYPT_KEY", encryptKey);
        }
    }

    /**
     * 获取加密密钥
     */
    public static String getEncryptKey(){
        String encryptKey = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SING_IN_ENCRYPT_KEY");
        return encryptKey;
    }

    /**
     * 存入签到成功后返回的商户号
     */
    public static void setSandMerchantId(String merchantId){
        if(!TextUtils.isEmpty(merchantId)){
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SAND_MERCHANT_ID",merchantId);
        }
    }

    /**
     * 获取签到成功后返回的商户号
     */
    public static String getSandMerchantId(){
        String merchantId = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SAND_MERCHANT_ID");
        return merchantId;
    }

    /**
     * 存入签到成功后返回的md5的加签key
     */
    public static void setSandSignKey(String signKey){
        if(!TextUtils.isEmpty(signKey)){
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SAND_SIGN_KEY", signKey);
        }
    }

    /**
     * 获取签到的md5的加签key
     */
    public static String getSandSignKey() {
        String signKey = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SAND_SIGN_KEY");
        return signKey;
    }

    /**
     * 存入签到成功后返回的appId
     */
    public static void setSandAppId(String appId){
        if(!TextUtils.isEmpty(appId)){
            DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("SAND_APP_ID", appId);
        }
    }

    /**
     * 获取签到的appId
     */
    public static String getSandAppId() {
        String appId = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("SAND_APP_ID");
        return appId;
    }

    /**
     * 交易过程报错或中断后，需要记录相关信息用于后续的冲正操作（仅限操作类型15和23）
     */
    public static void setReverseFailedInfo(OrderInfo orderInfo){
        // A null order, or any operation type other than 15 or 23, is ignored. A qualifying order
        // is serialized with fastjson and replaces any earlier record, because only one
        // REVERSE_FAILED_INFO file exists.
        if(orderInfo != null){
            int operateType = orderInfo.getOperateType();
            if(operateType == 15
                    || operateType == 23){
                String orderInfoStr = JSON.toJSONString(orderInfo);
                DeviceFactory.getInstance().getDeviceBlock().saveCustomFile("REVERSE_FAILED_INFO",orderInfoStr);
            }
        }
    }

    /**
     * 取出需要冲正的交易信息
     */
    public static String getReverseFailedInfo(){
        // Returns the raw JSON text written by setReverseFailedInfo, not an OrderInfo.
        String verseFailedInfo = DeviceFactory.getInstance().getDeviceBlock().loadCustomFile("REVERSE_FAILED_INFO");
        return verseFailedInfo;
    }

    /**
     * 冲正成功后，需要清除保存在本地的交易记录信息
     */
    public static void clearReverseFailedInfo(){
        // Deletes the file instead of writing an empty value.
        DeviceFactory.getInstance().getDeviceBlock().deleteCustomFile("REVERSE_FAILED_INFO");
    }
}
