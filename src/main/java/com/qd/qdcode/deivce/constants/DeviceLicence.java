/*
 * Fixed identifiers and a licence string for the P30 terminal module, plus an app update stamp.
 */
package com.qd.qdcode.deivce.constants;

public class DeviceLicence {

    //更新时间
    public static final String APP_UPDATE_TIME = "20240625";
    //天喻POS模块
    public static final String P30_TY_POS_ID = "0008";
    //天喻P30授权码
    public static final String P30_LICENCE = "P4014";


}
