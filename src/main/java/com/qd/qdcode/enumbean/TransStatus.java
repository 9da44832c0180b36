/*
 * Pairs transaction status codes with display text, which is looked up through ResourceUtil once
 * when the enum constants are created, and converts a code to its text.
 */
package com.qd.qdcode.enumbean;

import com.qd.common.commonutils.ResourceUtil;

public enum TransStatus {

    SUCCESS("2", ResourceUtil.getStringById("pay_success")), /*支付成功*/
    PROCESSING("99", ResourceUtil.getStringById("processing")),/*处理中*/
    ;

    private String transStatus;
    private String status;

    /**
     * For example "99" returns the processing text, while any code not listed (including null)
     * returns an empty string rather than null.
     */
    public static String getOrderStatus(String status){
        for (TransStatus stt : values()){
            if (stt.getTransStatus().equals(status)){
                return stt.getStatus();
            }
        }
        return "";
    }

    TransStatus(String transStatus, String status){
        this.transStatus = transStatus;
        this.status = status;
    }

    public String getTransStatus() {
        return transStatus;
    }

    /**
     * The setters change the enum constant itself, so a change is seen by every caller of that
     * constant and by getOrderStatus.
     */
    public void setTransStatus(String transStatus) {
        this.transStatus = transStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
