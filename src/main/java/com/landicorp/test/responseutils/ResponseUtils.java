/*
 * Boxes each byte of a command into a List<Byte> in order, the form that send and exchangeData
 * take.
 */
package com.landicorp.test.responseutils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯数据格式转换
 */
public class ResponseUtils {

    /**
     * 命令字节数组转为发送用的字节列表
     */
    public static List<Byte> setCmdList(byte[] cmd) {
        // The list is presized to the command length because every byte is added.
        List<Byte> list = new ArrayList<Byte>(cmd.length);
        for (byte b : cmd) {
            list.add(b);
        }
        return list;
    }
}
