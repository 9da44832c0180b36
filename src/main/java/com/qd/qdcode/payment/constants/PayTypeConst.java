/*
 * Integer operation codes, one for each terminal or payment action: sign-in, key and parameter
 * downloads, status upload, pay, balance query, revoke, refund, printing, signing, batch
 * settlement, and pre-authorization with its reversals. The declarations are not in numeric order,
 * but together the values cover 0 to 26 with no repeats. Each code therefore names exactly one
 * operation, and all of them can sit in one switch without collisions.
 */
package com.qd.qdcode.payment.constants;

public class PayTypeConst {

    // 签到 POS_SING_IN
    public final static int OPERATE_SING_IN = 0;

    // POS和软付关联接口类型
    /**
     * 下载主密钥、黑名单...
     */
    public final static int OPERATE_TYPE_DOWNLOAD_MK = 10;

    /**
     * 上传终端状态（主密钥是否存在、黑名单是否需要下载、是否需要参数下载）
     */
    public final static int OPERATE_POS_STATE_UPLOAD = 12;

    /**
     * 执行参数下载（CA公钥、EMV、RF参数）
     */
    public final static int OPERATE_POS_PARAMS_TRANSFER = 13;

    /**
     * 插卡后POS接口返回消息类型 反馈参数下载结果
     */
    public final static int OPERATE_POS_PARAMS_TRANSFER_FINISH = 14;

    /**
     * 消费冲正
     */
    public final static int OPERATE_POS_REVERSE_CONSUME = 15;

    /**
     * 撤销冲正
     */
    public final static int OPERATE_POS_REVERSE_REVOKE = 16;

    /**
     * 下载非接限额
     */
    public final static int OPERATE_POS_RF_PARAMS_TRANSFER = 17;

    /**
     * 上传下载非接参数结果
     */
    public final static int OPERATE_POS_RF_PARAMS_TRANSFER_FINISH = 18;

    /**
     * 预授权
     */
    public final static int OPERATE_PRE_AUTHORIZE = 19;

    /**
     * 预授权撤销
     */
    public final static int OPERATE_PRE_AUTHORIZE_REVOKE = 20;

    /**
     * 预授权完成
     */
    public final static int OPERATE_PRE_AUTHORIZE_FINISH = 21;

    /**
     * 预授权完成撤销
     */
    public final static int OPERATE_PRE_AUTHORIZE_FINISH_REVOKE = 22;


    //--------------------------------------软付服务内部事务类型---------------------------------
    // 预授权相关冲正
    public final static int OPERATE_PRE_AUTHORIZE_REVERSE = 23;
    /**
     * Together with 23 above, these are the reversal codes for the other pre-authorization steps:
     * finish, cancel, and finish-cancel. Each one pairs by name with a pre-authorization reverse
     * method name in IntfMethod.
     */
    public final static int OPERATE_PRE_AUTHORIZE_FINISH_REVERSE = 24;
    public final static int OPERATE_PRE_AUTHORIZE_CANCEL_REVERSE = 25;
    public final static int OPERATE_PRE_AUTHORIZE_FINISH_CANCEL_REVERSE = 26;
    // 支付
    public final static int OPERATE_TYPE_PAY = 1;
    // 余额查询
    public final static int OPERATE_TYPE_QUERY_BALANCE = 2;
    // 清除设备标示
    public final static int OPERATE_TYPE_DEVICE_CLEAR = 3;
    // 撤销(插卡交易撤销)
    public final static int OPERATE_TYPE_TRANS_REVOKE = 4;
    // 退货
    public final static int OPERATE_TYPE_TRANS_REFUND = 5;
    // 消费订单打印
    public final static int OPERATE_TYPE_ORDER_PRINT = 6;
    // 自定义打印
    public final static int OPERATE_TYPE_CUSTOM_PRINT = 7;
    // 签名
    public final static int OPERATE_TYPE_ORDER_SIGN = 8;
    // 终端状态未知原因
    public final static int TYPE_REASON_UNKNOW = 9;
    // 批结
    public final static int OPERATE_TYPE_BATCH_SETTLEMENT = 11;

}
