/*
 * Builds and parses ISO 8583 messages made of a message type, an 8-byte primary bitmap and
 * per-field byte data kept in dataMap. setField encodes a value according to the field's row in
 * fieldsDef, sets its bitmap bit and records in paddingMap whether a BCD value had an odd digit
 * count. getBytes walks bits 1 to 64 in order, pads fixed fields or prefixes variable ones with a
 * BCD length, and appends them after the type and bitmap. parseBytes and parseSandBytes do the
 * reverse walk, refilling the same bitmap, dataMap and paddingMap from raw bytes. fieldsDef must
 * be assigned before any field is set, read, built or parsed, because every definition lookup
 * iterates it.
 */
package com.qd.qdcode.payment.cardChannel.iso8583;

import android.util.Base64;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.utils.BcdUtils;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ISO8583Base {
	/*
	 * 消息类型
	 */
	private byte[] msgType;

	/*
	 * 64域位图
	 */
	private byte[] bitmap = { 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Each row is {field index, ISO8583FieldType code, ISO8583FieldLength code, length,
	 * ISO8583FieldPadding code}. For FIXED rows the length is a byte count. For VAR rows it is the
	 * number of BCD length-prefix bytes.
	 */
	protected int[][] fieldsDef;

	/**
	 * Indexed directly by field number (0 is message type, 1 is bitmap) and used only in the parse
	 * logs.
	 */
	protected String[] fieldsDesc;

	/**
	 * Used to turn ASCII field text into bytes and back, and to encode space or '0' padding.
	 */
	protected String charEncoding;

	/*
	 * 域对应的数据
	 */
	private Map<Integer, Object> dataMap = new HashMap<Integer, Object>();

	/**
	 * Holds 1 when a BCD value has an odd digit count, so one nibble is filler. It is read when
	 * writing the length prefix and when turning bytes back into text.
	 */
	private Map<Integer, Integer> paddingMap = new HashMap<Integer, Integer>();

	public byte[] getMsgType() {
		return msgType;
	}

	/**
	 * 设置消息类型
	 * 
	 * @param msgType
	 *            消息类型
	 * @throws Exception
	 */
	public void setMsgType(String msgType) throws Exception {
		// The hex text is decoded, so "0200" gives the two bytes 0x02 0x00. parseBytes reads
		// exactly this many bytes as the type, so the length set here fixes the parse layout.
		this.msgType = SecurityUtil.hexDecode(msgType);
	}

	public ISO8583Base(String msgType, String charEncoding) throws Exception {
		setMsgType(msgType);
		this.charEncoding = charEncoding;

		fieldsDesc = new String[] { "消息类型", "位图", "主账号", "交易处理码", "交易金额", "5", "6",
				"7", "8", "9", "10", "受卡方系统跟踪号", "受卡方所在地时间", "受卡方所在地日期",
				"卡有效期", "清算日期", "16", "17", "18", "19", "20", "21", "服务点输入方式码",
				"卡序列号", "24", "服务点条件码", "服务点PIN获取码", "27", "28", "29", "30", "31",
				"受理方标识码", "33", "34", "2磁道数据", "3磁道数据", "检索参考号", "授权标识应答码",
				"应答码", "40", "受卡机终端标识码", "受卡方标识码", "43", "附加响应数据", "45", "46",
				"47", "附加数据", "交易货币代码", "50", "51", "个人标识码数据", "安全控制信息",
				"余额", "IC卡数据域", "56", "57", "PBOC电子钱包标准的交易信息", "59", "自定义域",
				"原始信息域", "自定义域", "自定义域", "报文鉴别码" };
	}

	public ISO8583Base() throws Exception {
		this("0000", "utf-8");
	}

	/**
	 * 构造消息
	 * 
	 * @param msgType
	 *            消息类型
	 */
	public ISO8583Base(String msgType) throws Exception {
		this(msgType, "utf-8");
	}

	/**
	 * 设置8583指定域在位图中的标志
	 * 
	 * @param bitmapIndex
	 *            域索引1~64
	 * @param flag
	 *            true置1 false置0
	 */
	public void setBitmap(int bitmapIndex, boolean flag) {
		// Fields are numbered from the most significant bit. Field 1 maps to byte 0 with mask
		// 0x80, field 8 to byte 0 with mask 0x01 (8 minus 0 gives 8, folded to 0), and field 9 to
		// byte 1 with mask 0x80. An index outside 1 to 64 falls outside the array.
		int byteNum = Math.round((bitmapIndex + 7) / 8) - 1;
		// 结果是bitmapIndex的数据在bitmap数组中对应的位置减一，减一因为数组从0开始
		int bitNum = 8 - (bitmapIndex % 8);
		if (bitNum > 7) {
			bitNum = 0;
		}

		byte b = (byte) (byte) (1 << bitNum);// 域对应的字节为1或0,用于和bitmap中指定位图对应的字节来进行与或操作
		// Clearing ANDs with the inverted mask, so the other seven bits of the byte keep their
		// values.
		if (flag)
			bitmap[byteNum] = (byte) (bitmap[byteNum] | b);
		else
			bitmap[byteNum] = (byte) ((byte) ((byte) b ^ (byte) 0xFF) & (bitmap[byteNum]));
	}

	/**
	 * 判断8583指定域是否有值
	 * 
	 * @param bitmapIndex
	 *            域索引1~64
	 * @return 有值返回true,无值返回false
	 */
	private boolean getBitmap(int bitmapIndex) {
		// Same mapping as setBitmap, but the minus one is applied when the array is indexed.
		int byteNum = Math.round((bitmapIndex + 7) / 8);
		int bitNum = 8 - (bitmapIndex % 8);
		if (bitNum > 7) {
			bitNum = 0;
		}
		byte b = (byte) (byte) (1 << bitNum);
		return (byte) (bitmap[byteNum - 1] & b) != 0;
	}

	/**
	 * 获取位图
	 * 
	 * @return 返回位图，其值在1和64之间，有值的位置用逗号分隔
	 */
	public String getBitmapString() {

		// The result lists each set field followed by a comma, for example "2,3,11,", and is empty
		// when no bit is set.
		StringBuilder bitmapString = new StringBuilder();
		for (int i = 1; i <= 64; i++) {
			if (getBitmap(i)) {
				bitmapString.append(i);
				bitmapString.append(",");
			}
		}

		return bitmapString.toString();
	}

	/**
	 * 获取8583域的定义
	 * 
	 * @param field
	 *            域定义数组：索引、类型、长度类型、长度、对齐方式
	 */
	public ISO8583FieldDef getFieldDef(int[] field) {
		ISO8583FieldDef fieldDef = new ISO8583FieldDef();
		fieldDef.setIndex(field[0]);
		fieldDef.setType(field[1]);
		fieldDef.setLengthType(field[2]);
		fieldDef.setLength(field[3]);
		fieldDef.setPadding(field[4]);
		return fieldDef;
	}

	/**
	 * 获取8583域的定义
	 * 
	 * @param index
	 *            域索引
	 * @return 未定义时返回null
	 */
	public ISO8583FieldDef getFieldDef(int index) {

		ISO8583FieldDef fieldDef = null;
		// The first row whose index matches wins. The method returns null when no row matches.
		for (int[] field : fieldsDef) {
			if (field[0] == index) {
				fieldDef = getFieldDef(field);
				break;
			}
		}
		return fieldDef;
	}

	/**
	 * 设置8583域
	 * 
	 * @param fieldIndex
	 *            域索引1~64
	 * @param data
	 *            域数据
	 * @throws Exception
	 */
	public void setField(int fieldIndex, Object data) throws Exception {
		// 空值不组域，否则getBytes在该域处截断报文
		if (data == null) {
			// A null value clears both the bit and the stored data.
			removeField(fieldIndex);
			return;
		}
		// The field must have a definition, because def.getType() is called on it.
		setBitmap(fieldIndex, true);

		ISO8583FieldDef def = getFieldDef(fieldIndex);
		int paddingFlag = 0;
		if (data instanceof String) {
			String s = (String) data;

			switch (def.getType()) {
			case ISO8583FieldType.ASCII:
				data = s.getBytes(charEncoding);
				break;
			case ISO8583FieldType.BINARY:
				data = SecurityUtil.hexDecode(s);
				break;
			case ISO8583FieldType.BCD:
				data = BcdUtils.encodeBcdCompress(s);
				// For "12345" the flag is 1, so the length prefix later reports 5 digits, not the
				// 6 nibbles stored.
				paddingFlag = s.length() % 2;
				break;
			case ISO8583FieldType.NA:
			case ISO8583FieldType.NUMBER:
				break;
			}
		}
		// Always written here, so addFieldDataLength can unbox the flag for BCD fields. Non-String
		// data, such as already encoded bytes, is stored unchanged with flag 0.
		paddingMap.put(fieldIndex, paddingFlag);

		dataMap.put(fieldIndex, data);
	}

	/**
	 * Stores the data exactly as given, with no type conversion and no null check. A null value
	 * leaves the bit set with no data, which getBytes treats as the end of the message.
	 */
	public void setField(int fieldIndex, Object data, int paddingFlag) {
		setBitmap(fieldIndex, true);
		dataMap.put(fieldIndex, data);
		paddingMap.put(fieldIndex, paddingFlag);

	}

	/**
	 * 获取指定8583域的数据
	 * 
	 * @param def
	 *            域定义
	 * @return 域数据
	 */
	private byte[] getFieldBytes(ISO8583FieldDef def) {
		return (byte[]) dataMap.get(def.getIndex());
	}

	/**
	 * 获取8583域
	 * 
	 * @param fieldIndex
	 *            域索引1~64
	 * @return 域数据字符串
	 * @throws Exception
	 */
	public String getFieldAsString(int fieldIndex) throws Exception {
		ISO8583FieldDef def = getFieldDef(fieldIndex);
		if (def == null) {
			// The method returns null when the field is undefined and "" when it is defined but
			// has no data.
			return null;
		}
		byte[] data = (byte[]) getFieldBytes(def);
		if (data == null) {
			return "";
		}

		// The data is rendered as hex. When the padding flag is set, the trailing filler hex
		// character is dropped.
		String s = SecurityUtil.hexEncode(data);

		if (paddingMap.get(fieldIndex) != null
				&& paddingMap.get(fieldIndex) > 0) {
			s = s.substring(0, s.length() - 1);
		}

		// ASCII fields are decoded back through charEncoding. Every other type is returned as hex
		// text.
		if (def.getType() == ISO8583FieldType.ASCII) {
			return new String(SecurityUtil.hexDecode(s), charEncoding);
		} else {
			return s;
		}
	}

	/**
	 * 获取8583域
	 * 
	 * @param index
	 *            域索引1~64
	 * @return 域数据
	 */
	public byte[] getFieldBytes(int index) {
		ISO8583FieldDef def = this.getFieldDef(index);
		if (def == null) {
			return null;
		}

		return getFieldBytes(def);
	}

	/**
	 * 根据对齐方式填充域
	 * 
	 * @param def
	 *            域定义
	 * @param data
	 *            域数据
	 * @throws IOException
	 */
	private byte[] paddingFieldData(ISO8583FieldDef def, byte[] data)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int p = def.getPadding();
		// l is the shortfall in bytes. For example, a length of 6 with the ASCII data "42" gives l
		// = 4, and LeftZero writes "000042". Only the BCD branches clamp a negative l to zero.
		int l = def.getLength() - data.length;
		switch (p) {
		case ISO8583FieldPadding.NONE:
			out.write(data);
			break;
		case ISO8583FieldPadding.LeftSpace:
			out.write(StringUtil.repeat(" ", l).getBytes(charEncoding));
			out.write(data);
			break;
		case ISO8583FieldPadding.LeftZero:
			// BCD域补0x00，其它补字符'0'
			out.write(def.getType() == ISO8583FieldType.BCD ? new byte[Math.max(l, 0)] : StringUtil.repeat("0", l).getBytes(charEncoding));
			out.write(data);
			break;
		case ISO8583FieldPadding.RightSpace:
			out.write(data);
			out.write(StringUtil.repeat(" ", l).getBytes(charEncoding));
			break;
		case ISO8583FieldPadding.RightZero:
			out.write(data);
			out.write(def.getType() == ISO8583FieldType.BCD ? new byte[Math.max(l, 0)] : StringUtil.repeat("0", l).getBytes(charEncoding));
			break;
		default:
			out.write(data);
			break;
		}

		return out.toByteArray();
	}

	/**
	 * 格式化变长域，使变长域具有自身长度 DE数据域为8583报文内的特殊数据位
	 * 
	 * @param def
	 *            域定义
	 * @param data
	 *            域数据
	 * @throws Exception
	 */
	private byte[] addFieldDataLength(ISO8583FieldDef def, byte[] data)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int defMaxLength = def.getLength();
		int length = data.length;

		// For example, 3 stored bytes with padding flag 1 give a length of 5 digits.
		if (def.getType() == ISO8583FieldType.BCD) { // 发送BCD码时，组包的长度是dataLen*2-padding
			length = length * 2
					- paddingMap.get(Integer.valueOf(def.getIndex()));
		}

		String lengthString = Integer.toString(length);
		// The decimal count is left-zero-filled to two digits per prefix byte and then
		// hex-decoded, which makes it BCD. With 1 prefix byte, a length of 12 becomes 0x12. With 2
		// prefix bytes it becomes 0x00 0x12.
		lengthString = StringUtil.getLeftZeroNumString(lengthString,
				defMaxLength * 2);
		byte[] lengthData = SecurityUtil.hexDecode(lengthString);

		out.write(lengthData);
		out.write(data);

		return out.toByteArray();
	}

	/**
	 * 根据域定义格式化域数据
	 * 
	 * @param def
	 *            域定义
	 * @param data
	 *            域数据
	 * @throws Exception
	 */
	private byte[] formatFieldData(ISO8583FieldDef def, byte[] data)
			throws Exception {
		int type = def.getLengthType();
		switch (type) {
		// Length types other than FIXED and VAR pass the data through unchanged.
		case ISO8583FieldLength.FIXED:
			data = paddingFieldData(def, data);
			break;
		case ISO8583FieldLength.VAR:
			data = addFieldDataLength(def, data);
			break;
		}

		return data;
	}

	public String get() {
		SecurityUtil.hexEncode(getBytes());
		// Returns getBytes as Base64 with no line breaks.
		return Base64.encodeToString(getBytes(), Base64.NO_WRAP);
	}

	/**
	 * 将8583报文转换成字节压缩数组
	 * 
	 * @return 字节数组
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The bitmap is written as stored, so a bit that is set without data still appears in
			// it even though that field's bytes are not written.
			out.write(msgType);
			out.write(bitmap);
			for (int i = 1; i <= 64; i++) {
				if (getBitmap(i)) {
					ISO8583FieldDef def = getFieldDef(i);
					byte[] data = getFieldBytes(def);
					if (data == null) {
						// 置位未赋值的域（算MAC前的64域），报文到此为止
						break;
					}
					byte[] formatedData = formatFieldData(def, data);
					out.write(formatedData);
				}
			}
		} catch (Throwable e) {
			// Any failure, including a field with no definition, is rethrown as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}

		return out.toByteArray();
	}

	/**
	 * Same layout as getBytes without the message type, matching the input that parseSandBytes
	 * reads.
	 */
	public byte[] getBytesNoMsgType() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(bitmap);
			for (int i = 1; i <= 64; i++) {
				if (getBitmap(i)) {
					ISO8583FieldDef def = getFieldDef(i);
					byte[] data = getFieldBytes(def);
					if (data == null) {
						// 置位未赋值的域（算MAC前的64域），报文到此为止
						break;
					}
					byte[] formatedData = formatFieldData(def, data);
					out.write(formatedData);
				}
			}
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}

		return out.toByteArray();
	}

	/**
	 * 将指定8583域至为空
	 * 
	 * @param fieldIndex
	 *            域索引
	 * @throws Exception
	 */
	public void removeField(int fieldIndex) throws Exception {
		// The paddingMap entry stays. The next setField for this index overwrites it.
		setBitmap(fieldIndex, false);
		dataMap.remove(Integer.valueOf(fieldIndex));
	}

	/**
	 * 将8583报文转换成16进制
	 */
	public String getHex() {
		return SecurityUtil.hexEncode(getBytes());
	}

	/**
	 * 根据16进制数据报文设置8583各域的值
	 * 
	 * @param hex
	 *            8583数据包，16进制字符串格式
	 * @return 如果返回true，则表示解析正常，否则解析失败.
	 * @throws Exception
	 */
	public boolean parseHex(String hex) throws Exception {
		byte[] data = SecurityUtil.hexDecode(hex);
		return parseBytes(data);
	}

	/**
	 * 根据字节数组解析8583域
	 * 
	 * @param data
	 *            8583数据包
	 * @return 如果返回true，则表示解析正常，否则解析失败.
	 */
	public boolean parseBytes(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bais);

		// Reads into the existing arrays, so the type length comes from setMsgType and the bitmap
		// is always 8 bytes.
		in.read(msgType);
		in.read(bitmap);

		for (int i = 1; i <= 64; i++) {
			if (getBitmap(i)) {
				// The flag is reset first, so a value from an earlier message cannot leak into
				// this field.
				paddingMap.put(i, 0);
				byte[] tmpdata = null;
				ISO8583FieldDef def = getFieldDef(i);
				int fieldLength = 0;
				switch (def.getLengthType()) {
				case ISO8583FieldLength.FIXED:
					fieldLength = def.getLength();
					tmpdata = new byte[fieldLength];
					in.read(tmpdata);
					dataMap.put(i, tmpdata);
					break;
				case ISO8583FieldLength.VAR:
					byte[] num = new byte[def.getLength()];
					in.read(num);
					String snum = SecurityUtil.hexEncode(num);
					// The prefix bytes are read as decimal digits, so 0x01 0x23 gives "0123",
					// which is 123. A nibble that is not decimal makes parseInt throw
					// NumberFormatException.
					fieldLength = Integer.parseInt(snum);

					if (def.getType() == ISO8583FieldType.BCD) {
						// 若填充了00，则长度为奇数，实际长度>fieldlength*2
						if (fieldLength % 2 > 0) {
							// For example, 5 digits becomes 6, then 3 bytes, with the padding flag
							// set.
							paddingMap.put(i, 1); // 填充1
							++fieldLength;
						}
						fieldLength = Math.round(fieldLength / 2.0f);
					}

					// A negative length or one longer than the remaining input stops the parse,
					// closes the streams and returns false.
					if (fieldLength < 0 || fieldLength > in.available()) {
						in.close();
						bais.close();
						return false;
					}
					tmpdata = new byte[fieldLength];
					in.read(tmpdata);
					dataMap.put(i, tmpdata);
					break;
				}
				String text = SecurityUtil.hexEncode(tmpdata);

				if (paddingMap.get(i) != null && paddingMap.get(i) > 0) {
					text = text.substring(0, text.length() - 1);
				}

				if (def.getType() == ISO8583FieldType.ASCII) {
					text = new String(SecurityUtil.hexDecode(text), charEncoding);
				}
				if (def.getType() == ISO8583FieldType.BCD) {
					// Converts back to a digit count for the log line only.
					fieldLength = fieldLength * 2;
					if (paddingMap.get(i) != null && paddingMap.get(i) > 0) {
						fieldLength--;
					}
				}
				LogUtils
						.logd("域:" + i + " desc:" + this.fieldsDesc[i] + " 长度:"
								+ fieldLength);
			}
		}

		in.close();
		bais.close();

		return true;
	}

	// 杉德解析
	public boolean parseSandBytes(byte[] data) throws Exception {
		// Same walk as parseBytes, except the input starts at the bitmap. msgType is neither read
		// nor changed.
		LogUtils.logd("杉德报文域>>>>>>>>>>>>>>>>>");
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bais);

		in.read(bitmap);

		for (int i = 1; i <= 64; i++) {
			if (getBitmap(i)) {
				paddingMap.put(i, 0);
				byte[] tmpdata = null;
				ISO8583FieldDef def = getFieldDef(i);
				int fieldLength = 0;
				switch (def.getLengthType()) {
				case ISO8583FieldLength.FIXED:
					fieldLength = def.getLength();
					tmpdata = new byte[fieldLength];
					in.read(tmpdata);
					dataMap.put(i, tmpdata);
					break;
				case ISO8583FieldLength.VAR:
					byte[] num = new byte[def.getLength()];
					in.read(num);
					String snum = SecurityUtil.hexEncode(num);
					fieldLength = Integer.parseInt(snum);

					if (def.getType() == ISO8583FieldType.BCD) {
						// 若填充了00，则长度为奇数，实际长度>fieldlength*2
						if (fieldLength % 2 > 0) {
							paddingMap.put(i, 1); // 填充1
							++fieldLength;
						}
						fieldLength = Math.round(fieldLength / 2.0f);
					}

					if (fieldLength < 0 || fieldLength > in.available()) {
						in.close();
						bais.close();
						return false;
					}
					tmpdata = new byte[fieldLength];
					in.read(tmpdata);
					dataMap.put(i, tmpdata);
					break;
				}
				String text = SecurityUtil.hexEncode(tmpdata);

				if (paddingMap.get(i) != null && paddingMap.get(i) > 0) {
					text = text.substring(0, text.length() - 1);
				}

				if (def.getType() == ISO8583FieldType.ASCII) {
					text = new String(SecurityUtil.hexDecode(text), charEncoding);
				}
				if (def.getType() == ISO8583FieldType.BCD) {
					fieldLength = fieldLength * 2;
					if (paddingMap.get(i) != null && paddingMap.get(i) > 0) {
						fieldLength--;
					}
				}
				LogUtils
						.logd("域:" + i + " desc:" + this.fieldsDesc[i] + " 长度:"
								+ fieldLength);
			}
		}

		in.close();
		bais.close();

		return true;
	}

}
