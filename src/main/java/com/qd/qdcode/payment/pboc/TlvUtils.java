/*
 * Parses binary TLV data into a list of TlvEntity objects and looks up entries by tag. Overloads
 * taking a hex string convert it with SecurityUtil.hexToBytes and return null on any exception.
 * parse walks tag, length and value fields in order and rebuilds each element through setTag and
 * setValue, so the stored length is re-encoded from the value. getSingle and getList compare tags
 * by byte content, while getValueForTLV searches the raw hex text on its own.
 */
package com.qd.qdcode.payment.pboc;

import android.text.TextUtils;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.utils.SecurityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TLV数据处理工具
 **/
public class TlvUtils {

    /**
     * 通过字符串解析出tlv信息
     *
     * @param data_tlv
     * @return
     */
    public static List<TlvEntity> parse(String data_tlv) {
        // This catch also covers index errors that the byte-array parse throws on truncated data,
        // turning them into null.
        try {
            return parse(SecurityUtil.hexToBytes(data_tlv));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字节解析出tlv信息
     *
     * @param data
     * @return
     */
    public static List<TlvEntity> parse(byte[] data) {
        // Input under two bytes yields null rather than an empty list.
        if (data.length < 2) {
            return null;
        }
        int i = 0;
        List<TlvEntity> tlvList = new ArrayList();
        while (i < data.length) {
            byte[] one = new byte[1];
            // 获取tag标签//tag
            System.arraycopy(data, i, one, 0, 1);
            int tagNum = 1; //标记tag多占用一个字节
            // Same rule as TlvEntity.setTag: low five bits all set on the first byte means the tag
            // takes two bytes.
            if ((one[0] & 0x1F) == 0x1F) {
                tagNum = 2;
            }
            byte[] tagByte = new byte[tagNum];
            System.arraycopy(data, i, tagByte, 0, tagByte.length);
            i += tagByte.length; //设置当前 index

            // 获取V字节的长度 length
            int len = data[i];
            int lenNum = 1; //标记几个字节存放长度
            len &= 0x7F;
            // Long-form example: bytes 82 01 2C give len 2 and lenNum 3, the two bytes 01 2C are
            // copied, and the loop builds 0x01 then 0x012C = 300.
            if ((data[i] & 0x80) == 0x80) {
                lenNum = 1 + len;
                byte[] bLen = new byte[lenNum];
                System.arraycopy(data, 1 + i, bLen, 0, bLen.length - 1);
                len = 0;
                // 长度字节按高位在前拼接
                for (int j = 0; j < bLen.length - 1; j++) {
                    len = (len << 8) + (bLen[j] & 0xff);
                }
            }
            // Copies the whole length field, including any 0x8n byte, only to move i past it.
            byte[] bLen = new byte[lenNum];
            System.arraycopy(data, i, bLen, 0, bLen.length);
            i += bLen.length; //设置当前 index

            //获取Value
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, value.length);
            i += value.length;//设置当前 index
            TlvEntity tlvEntity = new TlvEntity();
            // Return values are ignored; for a zero-length value setValue returns false, so the
            // entity keeps a null value and length {00}.
            tlvEntity.setTag(tagByte);
            tlvEntity.setValue(value);
            // Logs each value and the re-encoded element, which can differ from the input bytes
            // when the input used a longer length form.
            LogUtils.logi("value:" + SecurityUtil.hexEncode(value));
            LogUtils.logi("tlvEntity:" + SecurityUtil.hexEncode(tlvEntity.getBytes()));
            tlvList.add(tlvEntity);
        }
        return tlvList;
    }

    public static TlvEntity getSingle(List<TlvEntity> tlvEntityList, String tag) {
        try {
            return getSingle(tlvEntityList, SecurityUtil.hexToBytes(tag));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first entity with byte-equal tag in list order, which for parse output is data
     * order, or null when none matches.
     */
    public static TlvEntity getSingle(List<TlvEntity> tlvEntityList, byte[] tag) {
        for (TlvEntity tlv : tlvEntityList) {
            if (Arrays.equals(tlv.getTag(), tag)) {
                return tlv;
            }
        }
        return null;
    }

    /**
     * 获取tag相同的标签 Value 值
     *
     * @param tlvEntityList
     * @param tag
     * @return
     */
    public static List<TlvEntity> getList(List<TlvEntity> tlvEntityList, String tag) {
        try {
            return getList(tlvEntityList, SecurityUtil.hexToBytes(tag));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects every match in list order; it returns an empty list when nothing matches, and null
     * comes only from the string overload.
     */
    public static List<TlvEntity> getList(List<TlvEntity> tlvEntityList, byte[] tag) {
        List<TlvEntity> result = new ArrayList<TlvEntity>();
        for (TlvEntity tlv : tlvEntityList) {
            if (Arrays.equals(tlv.getTag(), tag)) {
                result.add(tlv);
            }
        }
        return result;
    }

    /**
     * 取数据域tag标签对应的value
     *
     * @param iccDataField TLV 数据域字符串
     * @param tag          要查找的标签
     * @param isChinese    是否按 GBK 解码
     * @return
     */
    public static String getValueForTLV(String iccDataField, String tag, boolean isChinese) {
        if (TextUtils.isEmpty(iccDataField) || TextUtils.isEmpty(tag)) {
            return null;
        }
        //在TLV数据域中，匹配对应 tag 属性的 Value 属性值
        int index = iccDataField.indexOf(tag);
        if (index < 0) return null;
        // Assumes the tag is followed by a 2-char length.
        int tagLen = tag.length();
        String tag_t_l = iccDataField.substring(index, index + tagLen + 2);
        LogUtils.logd("tag_t_l:" + tag_t_l);
        String tag_l = tag_t_l.substring(tag_t_l.length() - 2); //最后两位为 L域 长度
        LogUtils.logd("tag_l:" + tag_l);
        // The two length characters are parsed as decimal: "05" means 5 bytes, i.e. 10 hex
        // characters; a length such as "0A" throws NumberFormatException outside the try block.
        int tag_V_length = Integer.parseInt(tag_l);
        String tag_V = iccDataField.substring(index + tagLen + 2, index + tagLen + 2 + tag_V_length * 2);
        LogUtils.logd("tag_V:" + tag_V);
        try {
            // Decoding failures are printed and the method falls through to return null.
            if (isChinese) {
                return new String(SecurityUtil.hexDecode(tag_V), "GBK");
            } else {
                return SecurityUtil.hexStringToString(tag_V);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
