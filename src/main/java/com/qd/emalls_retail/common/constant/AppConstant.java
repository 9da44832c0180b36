package com.qd.emalls_retail.common.constant;

import com.qd.emalls_retail.BuildConfig;

/**
 * 应用常量
 */
public class AppConstant {

    /** 应用版本号 */
    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;

    /** 网关地址的系统属性名，未设置时用 BuildConfig.REQUEST_URL */
    public static final String GATEWAY_URL_PROPERTY = "qd.gateway.url";

    /** 业务接口地址（IntfBusiService 再拼 api/busi） */
    public static final String BUSI_URL = System.getProperty(GATEWAY_URL_PROPERTY, BuildConfig.REQUEST_URL);

    /** 交易接口地址（IntfTradeService 再拼 api/trade.do） */
    public static final String TRADE_URL = BUSI_URL;
}
