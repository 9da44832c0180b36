package com.qd.qdcode.payment.cardChannel.iso8583;

/**
 * <br> 开发行业: 银行支付类
 * <br> 功能说明: 8583
 */
public class ISO8583FieldLength {
	/**
	 * 定长
	 */
	public static final int FIXED = 0; 
	
	/**
	 * 变长
	 */
	public static final int VAR= 1; 
	

}
