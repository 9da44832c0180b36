/*
 * Shared key names for the error code, state, message and data fields, plus the key for the
 * selected mobile POS type.
 */
package com.qd.qdcode.deivce.constants;

public class PayCoreConst {

    public static final String ERROR_CODE = "errorCode";
    public static final String STATE = "state";
    public static final String MSG = "msg";
    public static final String DATA = "data";

    /**
     * 选择pos为me10 me20 pax 193 等(同 util）
     */
    public static final String SELECT_M_POS = "selectMPos";

}
