package com.cylalix.smartpos.tysmartposapi.utils.tlv;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses and builds TLV data held as hex strings, two hex characters per byte, so every offset and
 * length here counts characters, not bytes.
 */
public abstract class TlvUtils {

    /**
     * 路线：tlv的byte[] 转换为 成员类 的算法流程
     * 1 先通过 tlv 的格式规则，找到 tag 的位置
     * 2 再通过 tlv 的规则，找到 length 和 value 的位置。
     *
     * @param str 读取TLV的数据源，也就是交易时POS返回给上位机的合成数据串
     * @return 交易结果具体值数据的构建列表
     */
    public static List<Tlv> builderTlvList(String str) {
        // 初始化一个构建列表对象
        List<Tlv> listTlvs = new ArrayList();
        // 定义一个指定便宜量
        int i = 0;
        // 当指定便宜量，等同于输入源的长度，说明解析结束
        while (i != str.length()) {
            // 根据指定的偏移量读取指定位置的 Tag
            String _t = getTag(str, i);
            // 根据偏移量在截取 Tlv 规则中的Tag后，读取 Tag 后的第一位，开始时根据模式确定 L 的取值
            LPositon _l_vPositon = getLengthAndPosition(str, i + _t.length());
            // 判断读取到第二部分的长度，这里的值就是L
            int lenght = _l_vPositon.get_vL();
            // 得到前面Tag 加上 L的位置索引值
            int posit = _l_vPositon.get_position();
            // 在 Tag 和 Length 的基础上，根据 length 的长度，读取索引值到后面的字符串，这部分为 TLV 的值
            String _v = str.substring(posit,posit + lenght * 2);
            // 重新设置位置索引值
            i = posit + _v.length();
            // 定义一个 TLV 对象
            Tlv tlv = new Tlv(_t, lenght, _v);
            // 把这个对象放到一个列表中去
            listTlvs.add(tlv);
        }
        // 返回最终构架的列表值
        return listTlvs;
    }

    /**
     * Walks the string the same way as builderTlvList but keys each value by its tag read as a hex
     * number; a later duplicate tag replaces the earlier value, and an unparsable tag makes the
     * whole result null.
     */
    public static Map<Integer,byte[]> builderTlvMap(String str){
        Map<Integer,byte[]> map=new HashMap();
        // 定义一个指定便宜量
        int i = 0;
        while (i != str.length()){
            String _t = getTag(str, i);
            // 根据偏移量在截取 Tlv 规则中的Tag后，读取 Tag 后的第一位，开始时根据模式确定 L 的取值
            LPositon _l_vPositon = getLengthAndPosition(str, i + _t.length());
            // 判断读取到第二部分的长度，这里的值就是L
            int lenght = _l_vPositon.get_vL();
            // 得到前面Tag 加上 L的位置索引值
            int posit = _l_vPositon.get_position();
            // 在 Tag 和 Length 的基础上，根据 length 的长度，读取索引值到后面的字符串，这部分为 TLV 的值
            String _v = str.substring(posit,posit + lenght * 2);
            // 重新设置位置索引值
            i = posit + _v.length();
            Integer tagValue;
            try{
                // The tag is read as base 16, e.g. "9F26" becomes 40742.
                tagValue = Integer.valueOf(_t,16);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            map.put(tagValue,GPMethods.str2bytes(_v));
        }
        return map;
    }

    /**
     * 后去长度 和 TLV 的下标位置
     * Builds the TLV's "Value length" and "Value" based on the original data stream
     *
     * @param str
     * @return LPositon
     */
    private static LPositon getLengthAndPosition(String str, int position) {
        // 取下一个字节的值
        String _l = "";

        // get the first value from the original string
        // 设置第一个长度为 2 个字节
        int _temp = position + 2;
        // 读取第一个字节
        String _strTmp = str.substring(position, _temp);

        int n = Integer.parseInt(_strTmp, 16);
        // Shifting by 7 isolates the high bit of the first length byte; when it is clear, that
        // byte alone is the length, 0 to 127.
        int b6 = n >>> 7;
        if ((b6 & 0x01) == 0x00) {
            _l = str.substring( position, _temp);
        } else {
            // get L value later according to the first byte
            /**
             * 如果第一个字节的最大长度值是 128，就找到后面的字节，开始作为TLV的长度
             */
            int _tempF = _temp + (n - 128) * 2;
            // Long form: the low bits of the first byte give how many length bytes follow, e.g.
            // "82" then "0100" means 256 bytes, and the value starts after those four hex
            // characters.
            _l = str.substring(_temp,_tempF);
            _temp = _tempF;
        }
        int _length = Integer.parseInt(_l, 16);
        // The returned position is the hex index where the value begins, just past the tag and
        // every length byte.
        LPositon lPositon = new LPositon(_length, _temp);

        return lPositon;
    }

    /***
     * 获取tlv的tag值，tag的规则很多，这里应该是不全的，欠待更新
     * get the TLV's "Tag" based on the original data stream
     *
     * @param str
     * @return
     */
    private static String getTag(String str, int position) {
        // get the first value from the original string 取第一个字节
        int _temp = position + 2;
        // 取值
        String _t = str.substring(position, _temp);
        // 如果第五位等值于 1 的情况，按照 TLV 规则需要往下读取
        if ((Integer.parseInt(_t, 16) & 0x1F) == 0x1F) {
          // 注意运算符优先级
            if ((Integer.parseInt(str.substring(_temp, _temp + 2), 16) & 0x80) == 0x80) {
                // When the low five bits of the first tag byte are all set, the tag continues; if
                // the second byte also has its high bit set, a third byte is taken, so tags are
                // only ever 2, 4 or 6 hex characters.
                _t = str.substring(position, position + 4 + 2);
            } else
                _t = str.substring(position, position + 4);
        }
        return _t;
    }

    // 封装每个tlv为 zipInfoPacket 的扩展字段值
    public static String packet(String tag,byte[] value){
        // 判断是否符合取值规则
        if(tag == null || tag.length()==0)
            return "";
        // A null or empty tag or value yields an empty string, never a TLV with zero length.
        if(value == null || value.length==0)
            return "";
        // 根据规则 L 有三种定义场景，这里存储长度的值
        String vL = "";
        // 定义最后拼接的字符串
        StringBuilder result = new StringBuilder();
        // 获取子部分 V 的长度
        int vLen = value.length;
        // Length encoding: below 128 it is one byte; 128 to 255 is "81" plus one byte; 256 and
        // above is "82" plus two bytes, e.g. 300 bytes gives "82012C".
        if(vLen < 128){ // 因为第一个字节最高位空白时，值在0-127可供选择
            vL = GPMethods.Int2HexStr(vLen, 2);
        }else if(vLen >= 128 && vLen < 256){
            vL = "81" + GPMethods.Int2HexStr(vLen, 2);

        }else if(vLen >= 256){
            vL = "82" + GPMethods.Int2HexStr(vLen, 4);
        }
        result.append(tag+vL+GPMethods.bytesToHexString(value));
        return result.toString();
    }

    // 封装map里的所有Tlv对象为 扩展字段值
    public static String packetTlvList(Map<String,String> listTlv){
        // Output order follows the map's key iteration order; entries with an empty key or value
        // are skipped.
        Set<String> set = listTlv.keySet();
        StringBuilder stringBuilder = new StringBuilder();
        for(String key : set){
            String value = listTlv.get(key);
            // 判断是否符合取值规则
            if(key == null || key.length()==0)
                continue;
            if(value == null || value.length()==0)
                continue;
            // 根据规则 L 有三种定义场景，这里存储长度的值
            String vL = "";
            // 获取子部分 V 的长度
            int vLen = value.length()/2;
            if(vLen < 128){ // 因为第一个字节最高位空白时，值在0-127可供选择
                vL = GPMethods.Int2HexStr(vLen, 2);
            }else if(vLen >= 128 && vLen < 256){
                vL = "81" + GPMethods.Int2HexStr(vLen, 2);

            }else if(vLen >= 256){
                vL = "82" + GPMethods.Int2HexStr(vLen, 4);
            }
            stringBuilder.append(key+vL+value);
        }
        return stringBuilder.toString();
    }

    public static String packet(String tag,String value){
        // 判断是否符合取值规则
        if(tag == null || tag.length()==0)
            return "";
        if(value == null || value.length()==0)
            return "";
        // An odd-length hex value gets a leading zero so it fills whole bytes, e.g. "ABC" becomes
        // "0ABC" with length "02".
        if(value.length()%2 !=0){
            value = "0"+value;
        }
        // 根据规则 L 有三种定义场景，这里存储长度的值
        String vL = "";
        // 定义最后拼接的字符串
        StringBuilder result = new StringBuilder();
        // 获取子部分 V 的长度
        int vLen = value.length()/2;
        if(vLen < 128){ // 因为第一个字节最高位空白时，值在0-127可供选择
            vL = GPMethods.Int2HexStr(vLen, 2);
        }else if(vLen >= 128 && vLen < 256){
            vL = "81" + GPMethods.Int2HexStr(vLen, 2);

        }else if(vLen >= 256){
            vL = "82" + GPMethods.Int2HexStr(vLen, 4);
        }
        result.append(tag+vL+value);
        return result.toString();
    }
}
