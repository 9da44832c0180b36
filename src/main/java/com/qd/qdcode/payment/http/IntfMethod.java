/*
 * Method names sent to the remote interface, one for each operation: trade, status query, sign-in,
 * key and parameter download, balance, settlement, reverse, refund, cancel, printing, activation
 * and pre-authorization. SIGN_IN and BANK_CARD_CHECK_IN share the value "deviceSignIn", so mapping
 * a value back to a constant cannot tell them apart. HM_PAY_CHECK_IN uses its own value,
 * "hmDeviceSignIn".
 */
package com.qd.qdcode.payment.http;

public class IntfMethod {

    /**
     * 交易
     */
    public static final String TRADE = "trade";

    /**
     * 查询状态
     */
    public static final String QUERY_STATUS = "queryStatus";

    /**
     * 签到
     */
    public static final String SIGN_IN = "deviceSignIn";
    /**
     * 签到(用于中行支付的活动帐户使用)
     */
    public static final String BANK_CARD_CHECK_IN = "deviceSignIn";

    /**
     * 签到
     */
    public static final String HM_PAY_CHECK_IN = "hmDeviceSignIn";

    /**
     * 主密钥下载
     */
    public static final String MAIN_KEY_DOWNLOAD = "deviceKeyDownload";

    /**
     * 参数下载通知
     */
    public static final String PARAMS_TRANSFER = "deviceParamsTransfer";

    /**
     * 参数下载完成通知
     */
    public static final String PARAMS_TRANSFER_COMPLETE = "deviceParamsDownloadComplete";

    /**
     * 余额查询
     */
    public static final String BALANCE = "deviceQueryBalance";

    /**
     * 批结
     */
    public static final String BATCH_SETTLEMENT = "deviceBatchSettle";

    /**
     * 消费冲正
     */
    public static final String REVERSE_CONSUME = "reverse";

    /**
     * 撤销冲正
     */
    public static final String REVERSE_REVOKE = "cancelReverse";

    /**
     * 退货
     */
    public static final String REFUND = "refund";

    /**
     * 撤销
     */
    public static final String REVOKE = "cancel";

    /**
     * 订单信息
     */
    public static final String BILL_INFO = "printTicket";

    /**
     * 终端状态上传
     */
    public static final String STATE_UPLOAD = "deviceStatusUpload";

    /**
     * 自助扫码生成参数二维码
     */
    public static final String GET_ACTIVE = "getBindDeviceQRCode";

    /**
     * 设备激活
     */
    public static final String ACTIVE_DEVICE = "deviceActive";

    /**
     * 获取商户信息
     */
    public static final String GET_MERCHANT_INFO = "getMerchantInfo";

    /**
     * 生成C2B二维码
     */
    public static final String CREATE_C2B_URL = "createOrderConsume";

    /**
     * 生成交易流水号
     */
    public static final String GET_TN = "getTN";

    /**
     * 预授权
     **/
    public final static String PRE_AUTHORIZE = "preAuth";

    /**
     * Reverse of the preAuth request.
     */
    public final static String PRE_AUTHORIZE_REVERSE = "preAuthReverse";

    /**
     * Reverse of the preAuthFinish request declared below.
     */
    public final static String PRE_AUTHORIZE_FINISH_REVERSE = "preAuthFinishReverse";

    /**
     * Completes an earlier pre-authorization.
     */
    public final static String PRE_AUTHORIZE_FINISH = "preAuthFinish";

    /**
     * Constants whose names end in REVOKE carry values containing "Cancel", just as REVOKE maps to
     * "cancel" above.
     */
    public final static String PRE_AUTH_REVOKE = "preAuthCancel";

    /**
     * Reverse of the preAuthCancel request.
     */
    public final static String PRE_AUTH_REVOKE_REVERSE = "preAuthCancelReverse";

    /**
     * Cancels a completed pre-authorization.
     */
    public final static String PRE_AUTHORIZE_FINISH_REVOKE = "preAuthFinishCancel";

    /**
     * Reverse of the preAuthFinishCancel request; each pre-authorization step above has a matching
     * "Reverse" counterpart.
     */
    public final static String PRE_AUTHORIZE_FINISH_REVOKE_REVERSE = "preAuthFinishCancelReverse";

}
