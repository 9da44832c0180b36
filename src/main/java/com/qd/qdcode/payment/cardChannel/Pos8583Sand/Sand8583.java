/*
 * Defines the Sand extension message as an ISO8583Base with its own table of eight fields, and
 * reads the response code from field 39.
 */
package com.qd.qdcode.payment.cardChannel.Pos8583Sand;

import com.qd.qdcode.payment.cardChannel.iso8583.ISO8583Base;

public class Sand8583 extends ISO8583Base {

	/**
	 * These are instance constants, not static, and the field table below uses plain numbers; NA
	 * and NONE share 0, as do FIXED and the other zero-valued names.
	 */
	public final int NA = 0;
	public final int BINARY = 1;
	public final int ASCII = 2;
	public final int NUMBER = 3;
	public final int BCD = 4;
	public final int NONE = 0;
	public final int LeftSpace = 1;
	public final int LeftZero = 2;
	public final int RightSpace = 3;
	public final int RightZero = 4;
	public final int FIXED = 0;
	public final int VAR = 1;

	public Sand8583()throws Exception{
		// Rows follow the column order in the comment; every field but 39 has lenType 1 and
		// dataType 0, while 39 has lenType 0 and dataType 3.
		fieldsDef = new int[][]{/*	field, bitSize, 	   lenType, lenSize, dataType*/	
								{2,  2, 		1, 2, 0},
								{6,  2,  		1, 2, 0},
								{7,  2,  		1, 2, 0},
								{8,  2,  		1, 2, 0},
								{9,  2,  		1, 2, 0},
								{10,  2,  		1, 2, 0},
								{39,  2,  		0, 2, 3},
								{40,  2,  		1, 2, 0},
								
							};
	}

	public Sand8583(String msgType)throws Exception
	{
		this();
		setMsgType(msgType);
	}

	public String getResponseCode() throws Exception
	{
		// The field bytes are decoded with the charEncoding inherited from ISO8583Base.
		byte[] responseCode = getFieldBytes(39);
		return new String(responseCode,charEncoding);
	}
}
