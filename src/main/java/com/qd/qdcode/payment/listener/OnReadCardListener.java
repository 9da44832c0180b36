/*
 * Receives the data from a card read as a JSONObject.
 */
package com.qd.qdcode.payment.listener;

import com.alibaba.fastjson.JSONObject;

public interface OnReadCardListener {

    void onRead(JSONObject data);

}
