/*
 * Int codes that tell RID parameters (0) apart from AID parameters (1) in an IC parameter
 * download.
 */
package com.qd.qdcode.payment.constants;

public class ICParamsDownloadConst {
    /**
     * RID 参数类型
     */
    public static final int PARAMS_TYPE_RID = 0;
    /**
     * AID参数类型
     */
    public static final int PARAMS_TYPE_AID = 1;
}
