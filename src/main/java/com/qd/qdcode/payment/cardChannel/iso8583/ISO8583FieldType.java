package com.qd.qdcode.payment.cardChannel.iso8583;

/**
 * <br> 开发行业: 银行支付类
 * <br> 功能说明: 8583
 */
public class ISO8583FieldType {
	/*
	 * 不可用
	 */
	public static final int NA = 0; 
	
	/*
	 * 二进制
	 */
	public static final int BINARY = 1; 
	
	/*
	 * ASCII码
	 */
	public static final int ASCII = 2; 

	/*
	 * 数值型。8583中没有。就是对于可能是数值的域的定义时，有的渠道将此域定义成数值类型（因为和ASCII码一样，所以有些定义还是使用了ASCII码，这要根据相关文档 再加上经验综合确定）
	 */
	public static final int NUMBER = 3; 

	/*
	 * BCD编码格
	 */
	public static final int BCD = 4; 
}
