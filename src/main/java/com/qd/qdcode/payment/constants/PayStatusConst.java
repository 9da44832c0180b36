/*
 * String status values for a payment: still processing, succeeded once stored, or failed with no
 * transaction taking place.
 */
package com.qd.qdcode.payment.constants;

public class PayStatusConst {
//    交易中
    public static final String PROCESSING = "processing";
    //    交易成功（随约行系统数据库存储成功）
    public static final String PROCESS_SUCCESS = "processSuccess";
    //    交易失败（订单不会发生交易）
    public static final String PROCESS_FAIL = "processFail";
}
