/*
 * Holds one POS 8583 message as a TPDU, a header and a Pos8583 body, and converts it to and from
 * its wire form. getBytes writes a two-byte length covering all three parts, then the TPDU, the
 * header and the body. parseBytes reads the same layout back: the first 5 bytes after the length
 * become the TPDU, the next 6 bytes become the header, and the remainder goes to
 * Pos8583.parseBytes. getHex and parseHex do the same through hex strings.
 */
package com.qd.qdcode.payment.cardChannel.pos8583;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.utils.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class PosMsg {
    private PosMsgTpdu tpdu;
    private PosMsgHeader header;
    private Pos8583 pos8583;

    public PosMsg() {
        try {
            tpdu = new PosMsgTpdu();
            header = new PosMsgHeader();
            pos8583 = new Pos8583();
        } catch (Exception e) {

        }

    }

    public PosMsg(Pos8583 pr) {
        try {
            tpdu = new PosMsgTpdu();
            header = new PosMsgHeader();
            pos8583 = pr;
        } catch (Exception e) {

        }
    }

    /**
     * The no-argument constructor runs first, so pos8583 exists before its type is set.
     */
    public PosMsg(String msgType) throws Exception {
        this();
        pos8583.setMsgType(msgType);
    }

    public PosMsgTpdu getTpdu() {
        return tpdu;
    }

    public PosMsgHeader getHeader() {
        return header;
    }

    public Pos8583 getPos8583() {
        return pos8583;
    }

    public byte[] getBytes() throws Exception {
        ByteArrayOutputStream bao1 = new ByteArrayOutputStream();

        byte[] b1 = tpdu.getBytes();
        byte[] b2 = header.getBytes();
        byte[] b3 = pos8583.getBytes();

        // two-byte length prefix followed by tpdu, header and body
        bao1.write(SecurityUtil.hexDecode(SecurityUtil.encodeWord(b1.length + b2.length + b3.length)));
        bao1.write(b1);
        bao1.write(b2);
        bao1.write(b3);

        return bao1.toByteArray();

    }

    public String getHex() throws Exception {
        byte[] b = getBytes();
        return SecurityUtil.hexEncode(b);
    }

    public boolean parseHex(String str) throws Exception{
        byte[] b = SecurityUtil.hexDecode(str);
        return parseBytes(b);
    }

    public boolean parseBytes(byte[] b) throws Exception{

        ByteArrayInputStream bao1 = new ByteArrayInputStream(b);
        DataInputStream dao1 = new DataInputStream(bao1);

        // Big-endian length from the first two bytes; it is only logged, and the body size below
        // is taken from the array length.
        int iLth = dao1.readUnsignedShort();

        byte[] bTpdu = new byte[5];
        dao1.read(bTpdu);
        String tpduStr = SecurityUtil.hexEncode(bTpdu);
        getTpdu().setTpdu(tpduStr);

        byte[] bHeader = new byte[6];
        dao1.read(bHeader);
        String headeStr = SecurityUtil.hexEncode(bHeader);
        getHeader().setHeader(headeStr);

        LogUtils.logd("报文长度:" + iLth + " tpdu:" + tpduStr + " header:" + headeStr);
        // A 60-byte input leaves 60 - 2 - 5 - 6 = 47 body bytes; an input shorter than 13 bytes
        // gives a negative size and throws.
        byte[] bData = new byte[b.length - 2 - bTpdu.length - bHeader.length];
        dao1.read(bData);
        getPos8583().parseBytes(bData);

        dao1.close();
        bao1.close();

        return false;
    }

}
