/*
 * Padding codes that paddingFieldData reads to choose space or zero fill on either side.
 */
package com.qd.qdcode.payment.cardChannel.iso8583;

/**
 * <br> 开发行业: 银行支付类
 * <br> 功能说明: 8583
 */
public class ISO8583FieldPadding {
	
	public static final int NONE = 0; 

	public static final int LeftSpace= 1; 
	
	public static final int LeftZero= 2; 
	
	public static final int RightSpace = 3; 

	public static final int RightZero = 4;
}
