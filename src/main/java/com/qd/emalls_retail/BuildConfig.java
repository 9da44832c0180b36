package com.qd.emalls_retail;

/**
 * 项目的配置类
 */
public final class BuildConfig {

    /**
     * flavors的应用部分
     */
    public static final String FLAVOR_APP = "emalls_";
    /**
     * flavors的运行环境部分
     */
    public static final String FLAVOR_ENV = "wp";
    /**
     * flavors的操作系统部分
     */
    public static final String FLAVOR_OS = "_standard";
    /**
     *   flavors
     */
    public static final String FLAVOR = "emalls_Wp_standard";
    /**
     *  true为调试模式；false为运行模式
     */
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.qd.pay.emalls";
    public static final String BUILD_TYPE = "release";
    /**
     *  请求地址
     */
    public static final String REQUEST_URL = "https://gateway.retail-shop.example/api";
    /**
     * 是否输出调试日志
     */
    public static final boolean LOG_DEBUG = false;
    /**
     *  隐私协议地址
     */
    public static final String AGREEMENT_BASE_URL = "https://www.retail-shop.example/privacyPolicy";
    public static final String APP_ID = "10001";
    public static final String OS = "00";
    public static final String APPLICATION_TYPE = "4";
    /**
     * 是否显示版本升级
     */
    public static final boolean IS_SHOW_VERSION_UPDATE = true;
    public static final String VERSION_NAME = "1.0.20";
    public static final int VERSION_CODE = 21;
}
