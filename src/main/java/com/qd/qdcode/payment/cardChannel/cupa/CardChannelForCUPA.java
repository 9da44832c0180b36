/*
 * Builds the request messages that the card channel sends for purchase, balance query, void and
 * refund, each as an ISO 8583 message encoded in Base64. requestPkg picks a builder from the
 * order's operate type. Each builder creates a Pos8583, fills its fields from the OrderInfo and
 * its card data, and takes track data either from the plain tracks or, for vector types "01"/"02",
 * from the IC data parsed as TLV. Every builder then ends the same way: it stores the message on
 * the order, gets a MAC from the device block through calMAC, writes it into field 64 and encodes
 * the bytes. The mac field is shared across calls, and each builder clears it first.
 */
package com.qd.qdcode.payment.cardChannel.cupa;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.ICardChannel;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;
import com.qd.qdcode.utils.TLVParser;

public class CardChannelForCUPA implements ICardChannel {
    private static String TAG = CardChannelForCUPA.class.getSimpleName();
    /**
     * Holds the MAC bytes from the latest build; each builder sets it to null on entry and then
     * overwrites it.
     */
    private byte[] mac = null;

    /**
     * Returns an empty string when orderInfo is null, when the operate type is not 1, 2, 4 or 5,
     * or when a builder throws. Exceptions are printed and swallowed, so callers see a failure
     * only as "".
     */
    @Override
    public String requestPkg(OrderInfo orderInfo) {
        String reqMsg = "";
        if (orderInfo != null) {
            try {
                // 1:消费 2:余额查询 4:撤销 5:退货
                switch (orderInfo.getOperateType()) {
                    case 1:
                        reqMsg = this.consume(orderInfo);
                        break;
                    case 5:
                        reqMsg = this.refund(orderInfo);
                        break;
                    case 4:
                        reqMsg = this.revoke(orderInfo);
                        break;
                    case 2:
                        reqMsg = this.balanceQuery(orderInfo);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return reqMsg;
    }

    /**
     * Builds a 0200 message with processing code 310000 and no amount field. vectorType "00" takes
     * card data from the plain tracks; "01"/"02" take it from the IC data. A null vectorType
     * throws a NullPointerException here, which requestPkg catches. Any other value fills no
     * fields, and only the message type goes on to the MAC.
     */
    @Override
    public String balanceQuery(OrderInfo orderInfo) throws Exception {
        mac = null;
        String vectorType = orderInfo.getCardInfo().getVectorType();
        Pos8583 pos8583 = new Pos8583("0200");
        // Magnetic-stripe branch: track 2 is sent exactly as stored, with no uppercasing and no
        // removal of a trailing F.
        if (vectorType.equalsIgnoreCase("00")) {
            pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "310000");
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            //服务点输入方式码
            pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
            pos8583.setField(25, "00");
            pos8583.setField(26, "06");
            pos8583.setField(35, orderInfo.getCardInfo().getTrack2Plain());
            // Field 36 is present only when track 3 text is non-empty.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getTrack3Plain())) {
                pos8583.setField(36, orderInfo.getCardInfo().getTrack3Plain());
            }
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            pos8583.setField(53, "260000000000000");
            pos8583.setField(60, orderInfo.getBatchNo());
            pos8583.setBitmap(64, true);
        } else if (vectorType.equalsIgnoreCase("01") || vectorType.equalsIgnoreCase("02")) {
            String track2Plain = "";
            // A missing IC data string aborts the build here. A null result from parserTLV instead
            // skips the tag 57, PSN and field 55 steps, and field 35 is then sent as "".
            if (orderInfo.getCardInfo().getIcData() == null)
                throw new Exception("iCDate Miss");
            TLVParser tlvParser = new TLVParser();
            tlvParser = tlvParser.parserTLV(orderInfo.getCardInfo().getIcData());
            if (tlvParser != null) {
                String tag57 = tlvParser.getTag("57");
                if (tag57 == null || tag57.length() <= 2)
                    throw new Exception("Tag_57 Miss");

                // The first two characters of the tag 57 value are dropped and a trailing F pad is
                // removed. A 10-character value ending in F therefore gives 7 characters of track
                // 2.
                track2Plain = tag57.substring(2);
                if (track2Plain.endsWith("F"))
                    track2Plain = track2Plain.substring(0, track2Plain.length() - 1);
            }

            pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "310000");
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            if (tlvParser != null) {
                //服务点输入方式码
                pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
                //卡序列号PSN
                String tagDF34 = tlvParser.getTag("5F34");
                // Tag 5F34 is the card sequence number (PSN); a value of two characters or fewer
                // is rejected.
                if (tagDF34 == null || tagDF34.length() <= 2)
                    throw new Exception("Tag_5f34 Miss");

                String tagDF34Orig = tagDF34.substring(2);
                if (tagDF34Orig.endsWith("F"))
                    tagDF34Orig = tagDF34Orig.substring(0, tagDF34Orig.length() - 1);
                // Only the last two characters of the remainder are kept, left-padded with "00": a
                // value "0101" gives "01" and then "0001". A one-character remainder makes
                // substring throw.
                tagDF34Orig = "00" + tagDF34Orig.substring(tagDF34Orig.length() - 2);
                pos8583.setField(23, tagDF34Orig);
            }
            pos8583.setField(25, "00");
            pos8583.setField(26, "06");
            pos8583.setField(35, track2Plain);
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            pos8583.setField(53, "260000000000000");
            if (tlvParser != null) {
                // Field 55 is built from the tags listed in CUPA_BuildTags; a null result aborts
                // the build.
                String field55_F = tlvParser.makeTag55(TLVParser.CUPA_BuildTags);
                if (field55_F == null)
                    throw new Exception("Tag_55 Miss");
                pos8583.setField(55, field55_F);
            }
            pos8583.setField(60, orderInfo.getBatchNo());
            pos8583.setBitmap(64, true);
        }

        // The request is attached to the order before signing. Bit 64 is already flagged above, so
        // the bitmap marks field 64 when calMAC reads the message.
        orderInfo.setPos8583req(pos8583);
        // calMAC returns hex text; it is decoded to raw bytes, which are placed in field 64 and
        // kept in mac.
        mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
        pos8583.setField(64, mac);

        Log.d(TAG, "CUPA余额查询请求的8583长度>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
        // NO_WRAP yields a single Base64 line with no line breaks.
        return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Purchase message: 0200 with processing code 000000 and the amount in field 4. Unlike the
     * other builders, a null vectorType here does not throw. It matches neither branch, so only
     * the message type is MACed and encoded.
     */
    @Override
    public String consume(OrderInfo orderInfo) throws Exception {
        mac = null;
        String vectorType = orderInfo.getCardInfo().getVectorType();
        Pos8583 pos8583 = new Pos8583("0200");
        if ("00".equalsIgnoreCase(vectorType)) {

            pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "000000");
            pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            //服务点输入方式码
            pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
            pos8583.setField(25, "00");
            pos8583.setField(26, "06");

            // Magnetic-stripe track 2 is uppercased before a trailing F pad is stripped, so a
            // lowercase "f" pad is also removed.
            String fieldTra2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (fieldTra2.endsWith("F"))
                fieldTra2 = fieldTra2.substring(0, fieldTra2.length() - 1);
            String fieldTra3 = orderInfo.getCardInfo().getTrack3Plain();
            pos8583.setField(35, fieldTra2);
            if (!TextUtils.isEmpty(fieldTra3)) {
                pos8583.setField(36, fieldTra3);
            }
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            pos8583.setField(53, "260000000000000");
            // Field 59 is set only when get59_A5 returns text, which requires both longitude and
            // latitude.
            String field59_A5 = get59_A5(orderInfo.getLongitude(), orderInfo.getLatitude());
            if (!TextUtils.isEmpty(field59_A5))
                pos8583.setField(59, field59_A5);
            pos8583.setField(60, orderInfo.getBatchNo());
            pos8583.setBitmap(64, true);
        } else if ("01".equalsIgnoreCase(vectorType) || "02".equalsIgnoreCase(vectorType)) {
            String track2Plain = "";
            if (orderInfo.getCardInfo().getIcData() == null)
                throw new Exception("iCDate Miss");
            TLVParser tlvParser = new TLVParser();
            tlvParser = tlvParser.parserTLV(orderInfo.getCardInfo().getIcData());
            if (tlvParser != null) {
                String tag57 = tlvParser.getTag("57");
                if (tag57 == null || tag57.length() <= 2)
                    throw new Exception("Tag_57 Miss");

                track2Plain = tag57.substring(2);
                if (track2Plain.endsWith("F"))
                    track2Plain = track2Plain.substring(0, track2Plain.length() - 1);
            }


            // In the IC branch, field 2 is optional: it is left out when the card number is empty.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
                pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "000000");
            pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            //服务点输入方式码
            pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
            if (tlvParser != null) {
                //卡序列号PSN
                String tagDF34 = tlvParser.getTag("5F34");
                if (tagDF34 == null || tagDF34.length() <= 2)
                    throw new Exception("Tag_5f34 Miss");

                String tagDF34Orig = tagDF34.substring(2);
                if (tagDF34Orig.endsWith("F"))
                    tagDF34Orig = tagDF34Orig.substring(0, tagDF34Orig.length() - 1);
                tagDF34Orig = "00" + tagDF34Orig.substring(tagDF34Orig.length() - 2);
                pos8583.setField(23, tagDF34Orig);
            }
            pos8583.setField(25, "00");
            pos8583.setField(26, "06");
            pos8583.setField(35, track2Plain);
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            // In the IC branch, the PIN block is optional, so a transaction without a PIN omits
            // field 52. The magnetic-stripe branch always decodes and sends it.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock())) {
                pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            }
            pos8583.setField(53, "260000000000000");
            if (tlvParser != null) {
                String field55_F = tlvParser.makeTag55(TLVParser.CUPA_BuildTags);
                if (field55_F == null)
                    throw new Exception("Tag_55 Miss");
                pos8583.setField(55, field55_F);
            }
            String field59_A5 = get59_A5(orderInfo.getLongitude(), orderInfo.getLatitude());
            if (!TextUtils.isEmpty(field59_A5))
                pos8583.setField(59, field59_A5);
            pos8583.setField(60, orderInfo.getBatchNo());
            pos8583.setBitmap(64, true);
        }
        orderInfo.setPos8583req(pos8583);
        mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
        pos8583.setField(64, mac);

        Log.d(TAG, "CUPA消费请求的8583长度>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
        return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Void message: 0200 with processing code 200000. It carries no PIN field and no field 26, and
     * it refers back to the original transaction through fields 37 and 61.
     */
    @Override
    public String revoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        String vectorType = orderInfo.getCardInfo().getVectorType();
        Pos8583 pos8583 = new Pos8583("0200");
        if (vectorType.equalsIgnoreCase("00")) {
            pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "200000");
            pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            //服务点输入方式码
            pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
            pos8583.setField(25, "00");
            String fieldTra2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (fieldTra2.endsWith("F"))
                fieldTra2 = fieldTra2.substring(0, fieldTra2.length() - 1);
            pos8583.setField(35, fieldTra2);
            String fieldTra3 = orderInfo.getCardInfo().getTrack3Plain();
            if (!TextUtils.isEmpty(fieldTra3)) {
                pos8583.setField(36, fieldTra3);
            }
            // Field 37 carries the original reference number taken from the order.
            pos8583.setField(37, orderInfo.getReferNo());
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            pos8583.setField(53, "260000000000000");
            pos8583.setField(60, orderInfo.getBatchNo());
            // Field 61 is the original batch number followed directly by the original trace
            // number, with no separator.
            pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());
            pos8583.setBitmap(64, true);
        } else if (vectorType.equalsIgnoreCase("01") || vectorType.equalsIgnoreCase("02")) {
            String track2Plain = "";
            if (orderInfo.getCardInfo().getIcData() == null)
                throw new Exception("iCDate Miss");
            TLVParser tlvParser = new TLVParser();
            tlvParser = tlvParser.parserTLV(orderInfo.getCardInfo().getIcData());
            if (tlvParser != null) {
                String tag57 = tlvParser.getTag("57");
                if (tag57 == null || tag57.length() <= 2)
                    throw new Exception("Tag_57 Miss");

                track2Plain = tag57.substring(2);
                if (track2Plain.endsWith("F"))
                    track2Plain = track2Plain.substring(0, track2Plain.length() - 1);
            }

            pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
            pos8583.setField(3, "200000");
            pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
            //服务点输入方式码
            pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
            if (tlvParser != null) {
                //卡序列号PSN
                String tagDF34 = tlvParser.getTag("5F34");
                if (tagDF34 == null || tagDF34.length() <= 2)
                    throw new Exception("Tag_5f34 Miss");

                String tagDF34Orig = tagDF34.substring(2);
                if (tagDF34Orig.endsWith("F"))
                    tagDF34Orig = tagDF34Orig.substring(0, tagDF34Orig.length() - 1);
                tagDF34Orig = "00" + tagDF34Orig.substring(tagDF34Orig.length() - 2);
                pos8583.setField(23, tagDF34Orig);
            }
            pos8583.setField(25, "00");
            pos8583.setField(35, track2Plain);
            pos8583.setField(37, orderInfo.getReferNo());
            pos8583.setField(41, orderInfo.getTerminalNo());//终端号
            pos8583.setField(42, orderInfo.getMerchantCode());//商户号
            pos8583.setField(49, "156");
            pos8583.setField(53, "260000000000000");
            pos8583.setField(60, orderInfo.getBatchNo());
            pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());
            pos8583.setBitmap(64, true);
        }
        orderInfo.setPos8583req(pos8583);
        mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
        pos8583.setField(64, mac);

        Log.d(TAG, "CUPA撤销请求的8583长度>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
        return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Refund is sent as message type 0220 with processing code 200000. It does not branch on
     * vector type, and it sends no track, PIN or IC data, only the card number and the references
     * to the original transaction.
     */
    @Override
    public String refund(OrderInfo orderInfo) throws Exception {
        mac = null;
        Pos8583 pos8583 = new Pos8583("0220");

        pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
        pos8583.setField(3, "200000");
        pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        pos8583.setField(11, orderInfo.getTn()); // 流水号(6)
        //服务点输入方式码
        pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
        pos8583.setField(25, "00");
        pos8583.setField(26, "06");
        pos8583.setField(37, orderInfo.getReferNo());
        // 终端号
        pos8583.setField(41, orderInfo.getTerminalNo());
        // 商户号
        pos8583.setField(42, orderInfo.getMerchantCode());
        pos8583.setField(49, "156");
        // Field 60 wraps the batch number between a fixed "25" prefix and a fixed "00050" suffix.
        pos8583.setField(60, "25" + orderInfo.getBatchNo() + "00050");
        // Field 61 joins the original batch number, the original trace number and the transaction
        // date, in that order, with no separators.
        pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getTransDate());
        pos8583.setField(63, "001");
        pos8583.setBitmap(64, true);

        orderInfo.setPos8583req(pos8583);
        mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
        pos8583.setField(64, mac);

        Log.d(TAG, "CUPA退货请求的8583长度>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
        return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Logs the length of the message bytes, then delegates to the device block's calMac with the
     * order's pay channel. The hex result is decoded by each builder.
     */
    @Override
    public String calMAC(Pos8583 pos8583, OrderInfo orderInfo) {
        Log.d(TAG, "mac输入长度" + pos8583.getBytes().length);
        return DeviceFactory.getInstance().getDeviceBlock()
                .calMac(pos8583, orderInfo.getPayChannel());
    }

    /**
     * Returns "" unless both coordinates are non-empty. Otherwise it concatenates the units for
     * longitude (01), latitude (02) and the fixed BD09 unit (05), each as tag, 3-digit length and
     * value. It wraps them in an A5 unit and hex-encodes the text.
     */
    private String get59_A5(String lo, String la) {
        /*A5 tag 下的数据单元，每个单元为 tag值 + 3位长度 + 数据：
                01 经度，02 纬度，05 坐标系(BD09)
                A5 后跟 3位长度 和 全部数据单元，最后整体转为十六进制字符串。
                经度或纬度为空时返回空串。*/
        boolean isEmpty = TextUtils.isEmpty(lo) || TextUtils.isEmpty(la);
        if (isEmpty)
            return "";
        String result = "";
        if (!TextUtils.isEmpty(lo)) {
            result += ("01" + StringUtil.getLeftZeroNumString(String.valueOf(lo.length()), 3) + lo);
        }
        if (!TextUtils.isEmpty(la)) {
            result += ("02" + StringUtil.getLeftZeroNumString(String.valueOf(la.length()), 3) + la);
        }
        if (!TextUtils.isEmpty("BD09")) {
            result += ("05" + StringUtil.getLeftZeroNumString(String.valueOf(4), 3) + "BD09");
        }
        if (result == null) {
            return "";
        } else {
            // Example: lo "121.5" and la "31.2" give "01005121.5" + "0200431.2" + "05004BD09",
            // which is 28 characters, so the value is "A5028" followed by those 28 characters.
            // That is 33 characters, which hex-encode to 66.
            String value = "A5" + StringUtil.getLeftZeroNumString(String.valueOf(result.length()), 3) + result;
            return SecurityUtil.hexEncode(value.getBytes());
        }

    }

    /**
     * Each builder from here to responsePkg returns null without building a message. requestPkg
     * never dispatches to them.
     */
    @Override
    public String singIn(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String downloadMK(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String batchSettlement(OrderInfo orderInfo) throws Exception {

        return null;
    }

    @Override
    public String preAuthorize(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeCancelReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posStateUpload(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posParamsTransfer(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posRfParamsTransfer(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posRfParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String reverseOfConsume(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String reverseOfRevoke(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinishCancelReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeRevoke(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinishRevoke(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinish(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinishReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    /**
     * Returns null; this class builds no response package.
     */
    @Override
    public String responsePkg() {
        return null;
    }
}
