/*
 * String keys for the values returned by sign-in: batch, terminal and serial numbers; trade and
 * encryption keys; date; Sand app ID, sign key and merchant ID; password-free flag and amount;
 * merchant and store codes; failed-reverse details; and a print ID. Each value is the same text as
 * its constant name.
 */
package com.qd.qdcode.payment.constants;

public class SignInConst {

    /**
     * 签到结果批次号
     */
    public static final String SING_IN_BATCH_NO = "SING_IN_BATCH_NO";

    /**
     * 签到结果终端号
     */
    public static final String SING_IN_TERMINAL_NO = "SING_IN_TERMINAL_NO";

    /**
     * 签到结果交易流水号
     */
    public static final String SING_IN_TN = "SING_IN_TN";

    /**
     * 签到结果验证key
     */
    public static final String SING_IN_TRADE_KEY = "SING_IN_TRADE_KEY";

    /**
     * 签到结果加解密key
     */
    public static final String SING_IN_ENCRYPT_KEY = "SING_IN_ENCRYPT_KEY";

    /**
     * 签到结果日期
     */
    public static final String SING_IN_DATE = "SING_IN_DATE";


    /**
     * 签到返回杉德 appId
     */
    public static final String SAND_APP_ID = "SAND_APP_ID";

    /**
     * 签到返回杉德 sign_key
     */
    public static final String SAND_SIGN_KEY = "SAND_SIGN_KEY";

    /**
     * 签到返回杉德 merId
     */
    public static final String SAND_MERCHANT_ID = "SAND_MERCHANT_ID";

    // 无密支付相关
    public static final String SING_PWD_FREE_FLAG = "SING_PWD_FREE_FLAG";
    // 签到返回的商户号
    public static final String SING_IN_MERCHANT_CODE = "SING_IN_MERCHANT_CODE";
    // 签到返回的门店号
    public static final String SING_IN_STORE_CODE = "SING_IN_STORE_CODE";
    // 签到返回的无密支付额度
    public static final String SING_PWD_FREE_AMOUNT = "SING_PWD_FREE_AMOUNT";
    // 撤销冲正失败信息：{"mainKey":"","currentTerminalNo":"","macKey":"","pinKey":""}
    public static final String REVERSE_FAILED_INFO = "REVERSE_FAILED_INFO";
    // 可配置打印id
    public static final String PURCHASE_PRINT_ID = "PURCHASE_PRINT_ID";

}
