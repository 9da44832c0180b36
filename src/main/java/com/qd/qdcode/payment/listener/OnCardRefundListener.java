/*
 * Reports a card refund read with the card number and filed55 data, or an error.
 */
package com.qd.qdcode.payment.listener;

import com.alibaba.fastjson.JSONArray;

public interface OnCardRefundListener {

    void onSuccess(String cardNo, JSONArray filed55);

    void onFail(String errorMsg);

}
