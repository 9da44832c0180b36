package com.qd.qdcode.payment.listener;

/**
 * Status and content both arrive as strings in one callback, with no separate failure method.
 */
public interface OnScanListener {

    /**
     * Scan result
     *
     * @param status scan status
     * @param content scan content;
    **/
    void onResult(String status, String content);

}
