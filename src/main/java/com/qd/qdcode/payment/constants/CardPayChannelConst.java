package com.qd.qdcode.payment.constants;

/**
 * 通道类型
 *
 */
public class CardPayChannelConst {
    /**
     * 全渠道通（如中行、光大、农行，招行等）
     */
    public static final String CHANEL_TYPE_QUANQUDAO = "0019";
    /**
     * 浦发银行
     */
    public static final String CHANEL_TYPE_SPD_BANK = "0195";
    /**
     * 银联
     */
    public static final String CHANEL_TYPE_CUPA = "0022";
    /**
     * 数字货币
     */
    public static final String CHANEL_DCEP_WALLET = "0232";
    /**
     * 邮储通道
     */
    public static final String CHANEL_TYPE_POSP = "0081";
    /**
     * 账单余额(随约行)
     */
    public static final String CHANNEL_GLOBE_BILL = "0170";
    /**
     * 杉德通道
     */
    public static final String CHANNEL_SAND = "0323";
    /**
     * 杉德通道（预授权，预授权完成）
     */
    public static final String CHANNEL_SAND_PRE_AUTHORIZE = "0325";
}
