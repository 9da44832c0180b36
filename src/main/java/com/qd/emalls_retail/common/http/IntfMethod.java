package com.qd.emalls_retail.common.http;

/**
 * 接口对应的方法名
 */
public class IntfMethod {
	
	/** 登录 */
	public final static String LOGIN = "login";
	/** 发送短信息 */
	public final static String SEND_SMS = "sendSms";
	/** 式样短信修改密码 */
	public final static String UPDATE_PWD_BY_SMS = "updatePwdBySms";
	/** 客户端检测 */
	public final static String VERSION_CHECK = "clientVersion";
	/** 客户端检测 */
	public final static String CLIENT_VERSION = "clientVersion";
	/** 注册 */
	public final static String REGISTER = "register";
}
