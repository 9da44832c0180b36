/*
 * Encodes integers as fixed-width uppercase hex strings and uses that to append tag, length and
 * value fields for three sample entries into a local buffer.
 */
package com.qd.qdcode.payment.pboc;

/**
 * 创建PBOC数据
 */
public class PBOCBuilder {

    /**
     * Takes the hex digits of n and either keeps only the lowest length digits or left-pads with
     * zeros; e.g. n = 0x1234 with length = 2 gives "34", and a negative n starts from eight digits
     * (-1 is "FFFFFFFF") before trimming.
     */
    public static String Int2HexStr(int n,int length) { //n 表示输入十进制数，length是要求长度，头部补零

        /*
        n = 26  length = 4,返回“001A”
        */
        String str = Integer.toHexString(n).toUpperCase();
        int current_length = str.length();

        if (current_length > length) {
            str = str.substring(current_length-length,current_length);

        } else if (current_length < length) {
            StringBuffer sb = new StringBuffer(str);
            for (int i = 0; i < length-current_length; i ++) {
                sb.insert(0,'0');
            }
            str = sb.toString();
        }
        return str;
    }

    public void test(){
        int aidLen = 3;
        StringBuffer stringBuffer = new StringBuffer(64);

        for (int i = 0; i < aidLen; i++) {
            String aid = "RID0"+ i ;
            stringBuffer.append("9F06");
            // The length written is the character count of the string, so "RID00" writes "05".
            stringBuffer.append(Int2HexStr(aid.length(),2));
            stringBuffer.append(aid);

            String index = i + "";
            stringBuffer.append("9F22");
            stringBuffer.append(Int2HexStr(index.length(),2));
            stringBuffer.append(index);

            stringBuffer.append("DF05");
            String resident = "1017";
            stringBuffer.append(Int2HexStr(resident.length(),2));
            stringBuffer.append("1017");
        }

    }

}
