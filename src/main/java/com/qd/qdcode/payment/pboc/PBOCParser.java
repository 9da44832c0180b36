/*
 * Parses a hex string of concatenated TLV elements into maps keyed by tag text. Both methods walk
 * the uppercased string with one character index: a tag of one or two bytes, a length byte that
 * may announce extra length bytes, then the value, so each step advances by hex characters, two
 * per byte. The do-while runs at least once, so an empty or truncated string throws
 * StringIndexOutOfBoundsException from substring. When a tag repeats, the later element replaces
 * the earlier one in either map.
 */
package com.qd.qdcode.payment.pboc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TLV 解析类
 */
public class PBOCParser {
    /**
     * TLV解析
     * @param data tlv字符串
     * @param hasValue 是否需要获取值 value
     * @return
     */
    public static LinkedHashMap<String, TLV> parserTLV(String data, boolean hasValue) {
        // LinkedHashMap keeps tags in the order they first appear; a repeated tag replaces its
        // entry but keeps the first position.
        LinkedHashMap<String, TLV> map = new LinkedHashMap<>();

        //将字符串都处理为大写
        data = data.toUpperCase();
        //记录数据的总长度
        int dataLength = data.length();

        //读取数据时的中间变量
        int idx = 0;
        int length = 0;
        int tlen = 0;
        int vlen = 0;
        String tag = "";
        String tmp = "";
        String value = null;
        // 开始遍历读取数据
        do {
            // 标签位数为1位还是2位
            tlen = Integer.parseInt(data.substring(idx, idx + 2), 16);
            // When the low five bits of the first tag byte are all set, a second tag byte follows;
            // tlen counts hex characters, so "9F06" gives 4 while "5A" (0x5A & 0x1F = 0x1A) gives
            // 2.
            if ((tlen & 0x1F) == 0x1F) {
                tlen = 4;
            } else {
                tlen = 2;
            }
            tag = data.substring(idx + 0, idx + tlen);
            idx += tlen;
            // 读取长度字节
            tmp = data.substring(idx, idx + 2);
            idx += 2;
            length = Integer.parseInt(tmp, 16);
            // 获取长度所占字节数
            if (length >> 7 == 1) {
                vlen = (length & 0x7f) * 2;
                tmp = data.substring(idx, idx + vlen);
                idx += vlen;
                length = Integer.parseInt(tmp, 16);
            }
            // 取出长度值
            vlen = length * 2;
            // hasValue is fixed for the whole call, so when it is false value stays null for every
            // element and only the index moves past the value.
            if(hasValue){
                value = data.substring(idx, idx + vlen);
                idx += value.length();
            }else {
                idx += vlen;
            }
            // tmp holds the length field text: the single byte in short form, or only the bytes
            // after the 0x8n byte in long form.
            TLV tlv = new TLV(tag, tmp, value);
            map.put(tag, tlv);
        } while (idx < dataLength);

        return map;
    }
    /**
     * 解析所有的tlv字段(key和value都为String类型，map不方便获取重复的tag)
     * @param data
     * @return
     */
    public static Map<String, String> getAllTLVs(String data) {
        // HashMap drops element order, and for a repeated tag only the last value survives.
        Map<String, String> map = new HashMap<>();
        data = data.toUpperCase();
        int dataLength = data.length();

        int idx = 0;
        int length = 0;
        int tlen = 0;
        int vlen = 0;
        String tag = "";
        String tmp = "";
        do {
            // 标签
            tlen = Integer.parseInt(data.substring(idx, idx + 2), 16);
            if ((tlen & 0x1F) == 0x1F) {
                tlen = 4;
            } else {
                tlen = 2;
            }
            tag = data.substring(idx, idx + tlen);
            idx += tlen;

            // 长度
            tmp = data.substring(idx, idx + 2);
            idx += 2;
            length = Integer.parseInt(tmp, 16);
            if (length >> 7 == 1) { // 如果长度字节最高位为1
                vlen = (length & 0x7f) * 2;
                tmp = data.substring(idx, idx + vlen);
                idx += vlen;
                length = Integer.parseInt(tmp, 16);

            }
            // 值
            vlen = length * 2;
            // The value characters are taken whatever hasValue-style choice; a length running past
            // the end throws from substring.
            tmp = data.substring(idx, idx + vlen);
            idx += tmp.length();

            map.put(tag, tmp);

        } while (idx < dataLength);
        return map;
    }
}
