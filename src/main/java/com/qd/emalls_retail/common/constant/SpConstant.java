package com.qd.emalls_retail.common.constant;

/**
 * 本地存储的key
 */
public class SpConstant {

    /** 隐私政策是否已确认（true 为已运行过） */
    public static final String IS_FIRST_RUN = "IS_FIRST_RUN";

    /** 登录令牌 */
    public static final String APP_TOKEN = "APP_TOKEN";
}
