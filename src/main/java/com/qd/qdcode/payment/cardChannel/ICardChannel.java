/*
 * Declares the operations a card payment channel offers, each taking one OrderInfo and returning a
 * String: sales, refunds, voids, balance queries, sign-in, settlement, reversals, the
 * pre-authorization family, and terminal key, parameter and status transfers. Below these sit the
 * packing, unpacking and MAC calculation helpers that implementations use to build and read
 * messages.
 */
package com.qd.qdcode.payment.cardChannel;

import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;

/**
 * Every transaction method may throw any Exception, while requestPkg, responsePkg and calMAC
 * declare none; responsePkg takes no argument, so its result depends only on the implementation's
 * own state.
 */
public interface ICardChannel {

    //消费
    String consume(OrderInfo orderInfo) throws Exception;
    //退货
    String refund(OrderInfo orderInfo) throws Exception;
    //财务类交易
    //撤销
    String revoke(OrderInfo orderInfo) throws Exception;
    //查询余额
    String balanceQuery(OrderInfo orderInfo) throws Exception;
    //签到
    String singIn(OrderInfo orderInfo) throws Exception;
    //批结算
    String batchSettlement(OrderInfo orderInfo) throws Exception;
    //冲正类交易
    //消费冲正
    String reverseOfConsume(OrderInfo orderInfo) throws Exception;
    //撤销冲正
    String reverseOfRevoke(OrderInfo orderInfo) throws Exception;


    //预授权冲正
    String preAuthReverse(OrderInfo orderInfo) throws Exception;
    //预授权完成撤销
    String preAuthorizeFinishRevoke(OrderInfo orderInfo) throws Exception;
    //预授权撤销冲正
    String preAuthorizeCancelReverse(OrderInfo orderInfo) throws Exception;
    //预授权撤销
    String preAuthorizeRevoke(OrderInfo orderInfo) throws Exception;
    //预授权完成请求冲正
    String preAuthorizeFinishReverse(OrderInfo orderInfo) throws Exception;
    //预授权完成撤销冲正
    String preAuthorizeFinishCancelReverse(OrderInfo orderInfo) throws Exception;

    //预授权类交易
    //预授权
    String preAuthorize(OrderInfo orderInfo) throws Exception;
    //预授权完成
    String preAuthorizeFinish(OrderInfo orderInfo) throws Exception;

    //主密钥下载
    String downloadMK(OrderInfo orderInfo) throws Exception;
    //pos参数传送
    String posParamsTransfer(OrderInfo orderInfo) throws Exception;
    //POS射频参数传送
    String posRfParamsTransfer(OrderInfo orderInfo) throws Exception;
    //pos参数传送完成
    String posParamsTransferFinish(OrderInfo orderInfo) throws Exception;
    //POS射频参数传送完成
    String posRfParamsTransferFinish(OrderInfo orderInfo) throws Exception;
    //POS状态上送
    String posStateUpload(OrderInfo orderInfo) throws Exception;




    //打包
    String requestPkg(OrderInfo orderInfo);

    //解包
    String responsePkg();

    //计算mac
    String calMAC(Pos8583 req, OrderInfo orderInfo);
}
