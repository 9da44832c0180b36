/*
 * Splits a key-download string into named key and check-value parts, and checks the MAC of a
 * received 8583 message. The single-argument getLoadKey reads segments that each carry a length
 * prefix. The channel overload chooses a layout from the channel type: fixed offsets for some
 * channels, and the length-prefixed parse for the QUANQUDAO channel. verifyMac recomputes the MAC
 * through the device block and compares it with field 64.
 */
package com.qd.qdcode.utils;

import android.text.TextUtils;

import com.qd.common.commonutils.LogUtils;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.enumbean.DeviceChannelType;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;

import java.util.HashMap;

public class CalculateKeyUtils {

    /**
     * 拆分交换密钥，每段为2位十进制长度加内容
     */
    public static HashMap<String, String> getLoadKey(String hexString) {
        HashMap<String, String> paramsMap = new HashMap<>();
        // A non-digit prefix throws NumberFormatException. So does a segment body that runs past
        // the end of the string, which throws StringIndexOutOfBoundsException; neither is caught
        // here.
        if (!TextUtils.isEmpty(hexString) && hexString.length() >= 2) {
            int i0 = 2;
            // Here i0 stays at 2 because the first prefix sits at offset 0. Later segments use i0
            // as the start of their own prefix.
            int i1 = Integer.parseInt(hexString.substring(0, 2)) + 2;
            // get pinKey
            String pinKey = hexString.substring(i0, i1);
            paramsMap.put("pinKey", pinKey);
            i0 = i1;
            // i1 now marks the end of the next 2-digit prefix. The checks below confirm only that
            // this prefix fits, not that the body fits.
            i1 += 2;
            // get pinKcv
            if (hexString.length() >= i1) {
                // i1 already points past the prefix, so adding the parsed count gives the end of
                // the body. The body starts at i0 + 2.
                i1 = Integer.parseInt(hexString.substring(i0, i1)) + i1;
                String pinKcv = hexString.substring(i0 + 2, i1);
                i0 = i1;
                i1 += 2;
                paramsMap.put("pinKcv", pinKcv);

                // get macKey
                if (hexString.length() >= i1) {
                    i1 = Integer.parseInt(hexString.substring(i0, i1)) + i1;
                    String macKey = hexString.substring(i0 + 2, i1);
                    i0 = i1;
                    i1 += 2;
                    paramsMap.put("macKey", macKey);

                    // get macKcv
                    if (hexString.length() >= i1) {
                        i1 = Integer.parseInt(hexString.substring(i0, i1)) + i1;
                        String macKcv = hexString.substring(i0 + 2, i1);
                        i0 = i1;
                        i1 += 2;
                        paramsMap.put("macKcv", macKcv);

                        // get trackKey
                        if (hexString.length() >= i1) {
                            i1 = Integer.parseInt(hexString.substring(i0, i1)) + i1;
                            String trackKey = hexString.substring(i0 + 2, i1);
                            i0 = i1;
                            i1 += 2;
                            paramsMap.put("trackKey", trackKey);

                            // get trackKcv
                            if (hexString.length() >= i1) {
                                i1 = Integer.parseInt(hexString.substring(i0, i1)) + i1;
                                String trackKcv = hexString.substring(i0 + 2, i1);
                                paramsMap.put("trackKcv", trackKcv);
                                return paramsMap;
                            }
                        }
                    }

                }
            }
        }
        return null;
    }

    public static HashMap<String, String> getLoadKey(String channel, String str16Key) {
        HashMap<String, String> paramsMap = new HashMap<>();
        DeviceChannelType channelType = DeviceChannelType.fromChannelName(channel);
        switch (channelType) {
            case CHANEL_TYPE_CUPA:
                if (!TextUtils.isEmpty(str16Key)) {
                    // Uses fixed offsets: 32 + 8 + 32 + 8 = 80 characters. A shorter string throws
                    // StringIndexOutOfBoundsException.
                    String pinKey = str16Key.substring(0, 32);
                    paramsMap.put("pinKey", pinKey);    // 临时主密钥密文

                    String pinKcv = str16Key.substring(32, 40);
                    paramsMap.put("pinKcv", pinKcv);    // 临时主密钥密文校验值

                    String macKey = str16Key.substring(40, 72);
                    paramsMap.put("macKey", macKey);    // MAK1密文

                    String macKcv = str16Key.substring(72, 80);
                    paramsMap.put("macKcv", macKcv);    // MAK的校验值
                }
                break;
            case CHANEL_TYPE_QUANQUDAO:
                paramsMap = getLoadKey(str16Key);
                break;
            case CHANEL_TYPE_POSP:
            case CHANEL_TYPE_GLOBE_BILL:
            case CHANNEL_TYPE_SAND_PRE_AUTH:
            case CHANEL_TYPE_SAND:
                if (!TextUtils.isEmpty(str16Key)) {
                    String pinKey = str16Key.substring(0, 32);
                    paramsMap.put("pinKey", pinKey);    // 临时主密钥密文

                    String pinKcv = str16Key.substring(32, 40);
                    paramsMap.put("pinKcv", pinKcv);    // 临时主密钥密文校验值

                    String macKey = str16Key.substring(40, 72);
                    paramsMap.put("macKey", macKey);    // MAK1密文

                    String macKcv = str16Key.substring(72, 80);
                    paramsMap.put("macKcv", macKcv);    // MAK的校验值

                    // Only a length of exactly 120 reads the 40-character track key and check
                    // value. Any other length stores empty strings, so both keys always exist for
                    // these channels.
                    int len = str16Key.length();
                    if (len == 120) { // 如果有磁道密钥
                        String trackKey = str16Key.substring(80, 112);
                        paramsMap.put("trackKey", trackKey);    // 磁道密钥密文

                        String trackKcv = str16Key.substring(112, 120);
                        paramsMap.put("trackKcv", trackKcv);    // 磁道密钥校验值
                    } else {
                        paramsMap.put("trackKey", "");
                        paramsMap.put("trackKcv", "");
                    }
                }
                break;
            default:
                break;
        }
        return paramsMap;
    }

    /**
     * 验证 MAC效验通过
     */
    public static boolean verifyMac(Pos8583 pos8583, OrderInfo orderInfo) {
        if (pos8583 == null) {
            return false;
        }
        try {
            String mac = pos8583.getFieldAsString(64);
            pos8583.removeField(64);
            pos8583.setBitmap(64, true);
            String calMac = DeviceFactory.getInstance().getDeviceBlock().calMac(pos8583, orderInfo.getPayChannel());
            if (TextUtils.isEmpty(mac) || !mac.equalsIgnoreCase(calMac)) {
                LogUtils.loge("mac校验不通过");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
