/*
 * Holds one ISO 8583 field definition as five int settings, each with a getter and setter. Nothing
 * is checked here. An index outside 1 to 64, or an unknown type, length or padding code, is stored
 * as given, so any code that reads these definitions must validate them itself.
 */
package com.qd.qdcode.payment.cardChannel.iso8583;

/**
 * <br> 开发行业: 银行支付类
 * <br> 功能说明: 8583域定义：索引、类型、长度类型、长度、对齐方式
 */
public class ISO8583FieldDef {
	/*
	 * 域索引1~64
	 */
	private int index;

	/*
	 * 数据类型，见ISO8583FieldType
	 */
	private int type;

	/*
	 * 定长/变长，见ISO8583FieldLength
	 */
	private int lengthType;

	/*
	 * 定长域为字节数，变长域为长度前缀的字节数
	 */
	private int length;

	/*
	 * 对齐方式，见ISO8583FieldPadding
	 */
	private int padding;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLengthType() {
		return lengthType;
	}

	public void setLengthType(int lengthType) {
		this.lengthType = lengthType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}
}
