/*
 * Builds and parses one Sand card message made of a TPDU, a Sand flag, a header, a Pos8583 body, a
 * Sand8583 extension and a 12-byte tail. getBytes writes a length prefix, then the parts in that
 * order, then a tail that ends with the Sand8583 length. Parsing runs the other way: parseBytes
 * reads that length from the last two bytes, splits off the front block and the extension, and
 * parsePos8583Bytes and parseSand8583Bytes fill the part objects held here. Callers fill those
 * same parts through the getters before calling getBytes.
 */
package com.qd.qdcode.payment.cardChannel.Pos8583Sand;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.utils.BytesUtil;
import com.qd.qdcode.utils.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PosMsgSand
{
	private PosMsgTpdu tpdu;
	private PosMsgHeader header;
	private PosMsgSandFlag sandFlag;
	private Pos8583 pos8583;
	private Sand8583 sand8583;
	
	public PosMsgSand()
	{
		try
		{
			tpdu = new PosMsgTpdu();
			header = new PosMsgHeader();
			sandFlag = new PosMsgSandFlag();
			pos8583 = new Pos8583();
			sand8583 = new Sand8583();
		} 
		catch (Exception ex)
		{

		}

	}
	
	public PosMsgSand(Pos8583 pos8583, Sand8583 sand8583)
	{
		try
		{
			tpdu = new PosMsgTpdu();
			header = new PosMsgHeader();
			sandFlag = new PosMsgSandFlag();
			this.pos8583 = pos8583;
			this.sand8583 = sand8583;
		} 
		catch (Exception ex)
		{

		}

	}
	
	/**
	 * Sets the type only on the Pos8583 body; the Sand8583 part keeps no message type because
	 * getBytes writes it without one.
	 */
	public PosMsgSand(String msgType) throws Exception
	{
		this();
		pos8583.setMsgType(msgType);
	}

	public PosMsgTpdu getTpdu()
	{
		return tpdu;
	}

	public PosMsgHeader getHeader()
	{
		return header;
	}

	public PosMsgSandFlag getSandFlag()
	{
		return sandFlag;
	}
	
	public Pos8583 getPos8583()
	{
		return pos8583;
	}
	
	public Sand8583 getSand8583()
	{
		return sand8583;
	}

	public String getHex() throws Exception
	{
		return BytesUtil.encodeHexString(getBytes(),false);
	}

	public byte[] getBytes() throws Exception
	{
		byte[] retVals;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// total length....
		byte[] tpduBytes = tpdu.getBytes();
		byte[] sandFlagBytes = sandFlag.getBytes();
		byte[] headerBytes = header.getBytes();
		byte[] pos8583Bytes = pos8583.getBytes();
		byte[] sand8583Bytes = sand8583.getBytesNoMsgType();
		byte[] tailBytes = getSandMsgTail(sand8583Bytes.length);
		// The prefix, read back as an unsigned short in parsePos8583Bytes, counts all later parts
		// including the tail but not itself: with TPDU 5, flag 2, header 6, Pos8583 80, Sand8583
		// 20 and tail 12 it is 125.
		bos.write(SecurityUtil.hexDecode(SecurityUtil.encodeWord(tpduBytes.length + sandFlagBytes.length + headerBytes.length + pos8583Bytes.length + sand8583Bytes.length + tailBytes.length)));
		// tpdu
		bos.write(tpduBytes);
		// sand标志
		bos.write(sandFlagBytes);
		// 报文头
		bos.write(headerBytes);
		// pos8583报文
		bos.write(pos8583Bytes);
		// sand8583报文
		bos.write(sand8583Bytes);
		// 报文尾：4个0x00+SD+09+00+Sand8583长度
		bos.write(tailBytes);
		retVals = bos.toByteArray();
		return retVals;
	}
	
	public byte[] getSandMsgTail(int sand8583Len)throws IOException
	{
		byte[] retVals;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 以0补齐
		bos.write(SecurityUtil.hexDecode("00000000"));
		// 固定字符SD
		bos.write("SD".getBytes());
		// "SD", "09" and "00" go out as two ASCII bytes each, so with the four zero bytes and two
		// length bytes the tail is always 12 bytes, the constant parseBytes subtracts.
		bos.write("09".getBytes());
		// 固定00
		bos.write("00".getBytes());
		// Sand8583长度
		bos.write(SecurityUtil.hexDecode(SecurityUtil.encodeWord(sand8583Len)));
		retVals = bos.toByteArray();
		return retVals;
	}

	public boolean parseHex(String value) throws Exception
	{
		return parseBytes(SecurityUtil.hexDecode(value));
	}

	public boolean parseBytes(byte[] value) throws Exception
	{
		// 取出报文尾，确定后续长度
		byte[] tail = new byte[] { value[value.length - 2], value[value.length - 1] };
		ByteArrayInputStream bis = new ByteArrayInputStream(value);
		DataInputStream dios = new DataInputStream(bis);
		// The last two bytes, read as a big-endian unsigned number, give the Sand8583 length
		// written by getSandMsgTail.
		int extNum = Integer.parseInt(SecurityUtil.hexEncode(tail), 16);
		// For a 200-byte message whose tail ends 0x0014, extNum is 20, so the first 168 bytes
		// (prefix, TPDU, flag, header and Pos8583) are read here.
		int pos8583Len = value.length - extNum - 12;
		byte[] pos8583Bytes = new byte[pos8583Len];
		dios.read(pos8583Bytes);
		parsePos8583Bytes(pos8583Bytes);
		// This size works out to extNum, leaving only the 12-byte tail unread in the stream.
		byte[] sand8583Bytes = new byte[value.length - pos8583Len - 12];
		dios.read(sand8583Bytes);
		parseSand8583Bytes(sand8583Bytes);
		dios.close();
		bis.close();
		return true;
	}
	
	public void parsePos8583Bytes(byte[] value) throws Exception
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(value);
		DataInputStream dios = new DataInputStream(bis);
		int len = dios.readUnsignedShort();
		byte[] tpdu = new byte[5];
		dios.read(tpdu);
		String tpduStr = SecurityUtil.hexEncode(tpdu);
		// Each front field is passed on as hex text, so the setter encodes it again and getBytes
		// can write it back.
		getTpdu().setTpdu(tpduStr);
		byte[] sandFlag = new byte[2];
		dios.read(sandFlag);
		String sandFlagStr = SecurityUtil.hexEncode(sandFlag);
		getSandFlag().setSandFlag(sandFlagStr);
		byte[] header = new byte[6];
		dios.read(header);
		String headerStr = SecurityUtil.hexEncode(header);
		getHeader().setHeader(headerStr);
		LogUtils.logd("报文长度:" + len + " tpdu:" + tpduStr + " sandFlag:" + sandFlagStr + " header:" + headerStr);
		// Whatever follows the fixed 2+5+2+6 = 15 leading bytes is handed to Pos8583 as its body.
		byte[] pos8583Bytes = new byte[value.length - 2 - 5 - 2 - 6];
		dios.read(pos8583Bytes);
		getPos8583().parseBytes(pos8583Bytes);
		dios.close();
		bis.close();
	}
	
	public void parseSand8583Bytes(byte[] value) throws Exception
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(value);
		DataInputStream dios = new DataInputStream(bis);
		// Copies the whole input and hands it all to parseSandBytes.
		byte[] sand8583Bytes = new byte[value.length];
		dios.read(sand8583Bytes);
		getSand8583().parseSandBytes(sand8583Bytes);
		dios.close();
		bis.close();
	}
}
