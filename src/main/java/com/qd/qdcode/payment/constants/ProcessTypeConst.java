/*
 * String codes for the kind of payment process, "1" through "9", plus "15" for pre-authorization.
 */
package com.qd.qdcode.payment.constants;

public class ProcessTypeConst {

    public final static String PROCESS_TYPE_READ_CARD = "1";
    public final static String PROCESS_TYPE_PRE_ORDER = "2";
    public final static String PROCESS_TYPE_B2C = "3";
    public final static String PROCESS_TYPE_C2B = "4";
    public final static String PROCESS_MIN_PROGRAM = "5";
    public final static String PROCESS_H5 = "6";
    public final static String PROCESS_APPLICATION = "7";
    public final static String PROCESS_DCEP_WALLET = "8";
    public final static String PROCESS_CASH = "9";
    /**
     * The values jump from "9" to "15", and they are strings, so compare them with equals rather
     * than by number.
     */
    public final static String PROCESS_TYPE_PRE_AUTHORIZE = "15";

}
