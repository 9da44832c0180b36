/*
 * Builds 8583 field contents from order and card data: length-prefixed strings, the track data
 * block, entry-mode field 22, field 60, random-prefixed card data, and the field 59 T5 TLV. The T5
 * block joins the device KSN, a device-ciphered serial and a random factor. Both of the last two
 * come from the last six characters of the document number. The TLV encoding happens in
 * TLVParser.buildTLV.
 */
package com.qd.qdcode.utils;

import android.text.TextUtils;

import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;

import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;

/**
 * 长度的bcd，不是定长
 */
public class DeviceUtil {

    /**
     * Prefixes the decimal character count, left-padded with "0" to an even number of digits. For
     * example, 5 chars gives "05ABCDE", 12 gives "12…", and 123 gives "0123…". Null or empty input
     * gives "".
     */
    public static String modifyDec00(String data) {
        StringBuffer sbf = new StringBuffer();
        if (!TextUtils.isEmpty(data)) {
            int len = data.length();
            if ((len + "").length() % 2 == 0) {
                sbf = sbf.append(len).append(data);
            } else {
                sbf = sbf.append("0").append(len).append(data);
            }
        }
        return sbf.toString();
    }

    /**
     * Prefixes the byte count, which is characters / 2, in lower-case hex padded to an even number
     * of digits. For example, 20 chars gives 10, which becomes "a" and then "0a". An odd trailing
     * character is dropped from the count by integer division.
     */
    public static String modifyHex00(String data) {
        StringBuffer sbf = new StringBuffer();
        if (!TextUtils.isEmpty(data)) {
            int len = data.length() / 2;
            String lenHex = Integer.toHexString(len);
            if (lenHex.length() % 2 == 0) {
                sbf = sbf.append(lenHex).append(data);
            } else {
                sbf = sbf.append("0").append(lenHex).append(data);
            }
        }
        return sbf.toString();
    }

    /**
     * Tags track 2 with "02" and track 3 with "03", each with its hex byte-length prefix.
     * otherTrack is appended as given. Example: track2 "1234" gives "02" + "02" + "1234" =
     * "02021234".
     */
    public static String modifyMagneticCardData(String track2, String track3, String otherTrack) {
        StringBuffer sbf = new StringBuffer();
        if (!TextUtils.isEmpty(track2)) {
            sbf.append("02");
            sbf.append(modifyHex00(track2));
        }
        if (!TextUtils.isEmpty(track3)) {
            sbf.append("03");
            sbf.append(modifyHex00(track3));
        }
        if (!TextUtils.isEmpty(otherTrack)) {
            sbf.append(otherTrack);
        }
        return sbf.toString();
    }

    /**
     * 获取FN22 数据 22域，按交易类型和卡片载体类型取值
     */
    public static String getFN22Data(OrderInfo orderInfo) {
        String ic = orderInfo.getCardInfo().getVectorType();
        String f22 = "";

        if (4 == orderInfo.getOperateType()
                || 5 == orderInfo.getOperateType()) {
            if ("00".equals(ic)) {
                f22 = "022";
            } else if ("01".equals(ic)) {
                f22 = "052";
            } else if ("02".equals(ic)
                    && orderInfo.isPwdAndSignFree()) { // 免密小额
                f22 = "072";
            } else {
                f22 = "071";
            }

        } else if (2 == orderInfo.getOperateType()) {
            if (!"00".equals(ic)) {
                if ("01".equals(ic)) {
                    f22 = "051";
                } else if ("02".equals(ic)) {
                    f22 = "071";
                }
            } else {
                f22 = "021";
            }

        } else {
            if (!"00".equals(ic)) {
                if ("01".equals(ic)) {
                    f22 = "051";
                } else if ("02".equals(ic)
                        && !orderInfo.isPwdAndSignFree()) { // 未免密小额
                    f22 = "071";
                } else if ("02".equals(ic)
                        && orderInfo.isPwdAndSignFree()) { // 免密小额
                    f22 = "072";
                }
            } else {
                f22 = "021";
            }
        }
        return f22;
    }

    /**
     * 获取FN60 数据 60域
     */
    public static String getFN60Data(OrderInfo orderInfo) {
        // The result is the two-digit code, then the batch number from AppUtil, then "000".
        // Example: type 2 with batch "000123" gives "01000123000". Unlisted operate types add no
        // code, so the result starts with the batch number.
        String batchNo = AppUtil.getBatchNo();
        String infoCode = "";
        if (5 == orderInfo.getOperateType()) {
            infoCode = "25";
        } else if (4 == orderInfo.getOperateType()
                || 16 == orderInfo.getOperateType()) {
            infoCode = "23";
        } else if (2 == orderInfo.getOperateType()) {
            infoCode = "01";
        } else if (1 == orderInfo.getOperateType()
                || 15 == orderInfo.getOperateType()) {
            infoCode = "22";
        } else if (19 == orderInfo.getOperateType()
                || 23 == orderInfo.getOperateType()) {
            infoCode = "10";
        } else if (20 == orderInfo.getOperateType()
                || 25 == orderInfo.getOperateType()) {
            infoCode = "11";
        } else if (21 == orderInfo.getOperateType()
                || 24 == orderInfo.getOperateType()) {
            infoCode = "20";
        } else if (22 == orderInfo.getOperateType()
                || 26 == orderInfo.getOperateType()) {
            infoCode = "21";
        }
        return infoCode + batchNo + "000";
    }

    /**
     * 读卡后的卡片信息
     */
    public static String buildACPCardData(String acpType, String maskedPan) {
        // The 8 random bytes encode to 16 upper-case hex characters. acpType follows, then
        // maskedPan when it is present.
        String randomCardAuthType = SecurityUtil.hexEncode(getRandom(8)).toUpperCase();
        StringBuilder sb = new StringBuilder();
        sb.append(randomCardAuthType);
        sb.append(acpType);
        if (!TextUtils.isEmpty(maskedPan)) {
            sb.append(maskedPan);
        }
        return sb.toString();
    }


    /**
     * Each byte comes from SecureRandom.nextInt(100), so every value lies in 0..99.
     */
    public static byte[] getRandom(int len) {
        byte[] bss = new byte[len];
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < len; i++) {

            int num = rand.nextInt(100);

            bss[i] = (byte) num;
        }
        return bss;
    }

    public static String getDocNo21(String docNo) {
        // Output order follows GLOBE_BILL_59Tags_T5 (TY, SN, RD, ED, VE), not map order. buildTLV
        // skips entries whose values are empty.
        return TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T5, get59_T5(docNo));
    }

    public static Map<String, String> get59_T5(String docNo) {
        Map<String, String> map = new HashMap<>();
        map.put("TY", "04"); // 标识，固定 04
        map.put("SN", DeviceFactory.getInstance().getDeviceBlock().getDeviceKSN());    // 设备KSN
        map.put("ED", getHardwareSNCipher(docNo)); // 硬件序列号密文
        map.put("RD", getEncryptedRandomFactor(docNo));    // 加密随机因子
        map.put("VE", "31FFF2QB"); // 固件版本
        return map;
    }

    /**
     * 获取密文硬件序列号
     */
    public static String getHardwareSNCipher(String docNo) {
        String keySN = getEncryptedRandomFactor(docNo);
        return DeviceFactory.getInstance().getDeviceBlock().getDeviceKSNCipher(keySN);
    }

    /**
     * 加密随机因子，取末6位
     */
    public static String getEncryptedRandomFactor(String docNo) {
        String keySN = "";
        if (!TextUtils.isEmpty(docNo)) {
            int length = docNo.length();
            keySN = docNo.substring(length - 6, length);
        }
        return keySN;
    }

    public static String getFN62Data(OrderInfo orderInfo) {
        return "";
    }
}
