/*
 * Builds hex-encoded ISO 8583 request messages for one card payment channel, with one builder per
 * transaction kind, all reached through requestPkg, which switches on the order's operate type.
 * Each builder fills a map from field number to value out of the OrderInfo and packs it with the
 * fixed TPDU and header. Sign-in, settlement, parameter and key messages go through
 * Pos8583Builder.build8583. Card transactions are set field by field on a PosMsg, flag bit 64, get
 * a MAC from the device block through calMAC and carry that MAC in field 64. Field 59 is a TLV
 * built from per-transaction tag maps, whose T4, T5 and TS entries hold location, device security
 * data and a small JSON object. The mac field is shared by the MAC-signing builders, and each
 * non-stub builder parses its own output back before returning it.
 */
package com.qd.qdcode.payment.cardChannel.globebill;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.StringUtils;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.ICardChannel;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583Builder;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;
import com.qd.qdcode.utils.TLVParser;

import java.util.HashMap;
import java.util.Map;

import privador.sdk.api.codec.Base64Utils;

/**
 * Implements ICardChannel. The only instance state that changes between calls is the mac field, so
 * builds on one instance overwrite each other's stored MAC.
 */
public class CardChannelForGlobeBill implements ICardChannel {

    private static String TAG = "CardChannelForGlobeBill";
    /**
     * Fixed TPDU placed on every message this class produces, whether passed to build8583 or set
     * on a PosMsg by hand; a change here alters every request of this channel.
     */
    private final String TPDU = "6005010000";
    /**
     * Fixed message header, set on every message the same way as TPDU.
     */
    private final String header = "61220001FFF4";

    //签到0800
    public static final String MSG_TYPE_SIGN_IN = "0800";
    //主密钥0800
    public static final String MSG_TYPE_TMK_DOWNLOAD = "0800";
    //消费0200
    public static final String MSG_TYPE_CONSUME = "0200";
    //余额查询0200
    public static final String MSG_TYPE_BALANCE = "0200";
    //撤销消费0200
    public static final String MSG_TYPE_REVOKE = "0200";
    //退货消费0220
    public static final String MSG_TYPE_RETURN = "0220";
    //消费冲正0400
    public static final String MSG_TYPE_REVERSE_CONSUME = "0400";
    //撤销冲正0400
    public static final String MSG_TYPE_REVERSE_REVOKE = "0400";
    //批结算0500
    public static final String MSG_TYPE_BATCH_SETTLEMENT = "0500";
    //pos状态上送0820
    public static final String MSG_TYPE_STATE_UPLOAD = "0820";
    //参数传递0800
    public static final String MSG_TYPE_PARAMS_TRANSFER = "0800";
    //参数传递完成0800
    public static final String MSG_TYPE_PARAMS_TRANSFER_FINISH = "0800";
    //非接参数传递0800
    public static final String MSG_TYPE_RF_PARAMS_TRANSFER = "0800";
    //非接参数传递完成0800
    public static final String MSG_TYPE_RF_PARAMS_TRANSFER_FINISH = "0800";


    /**
     * Holds the MAC bytes of the most recent MAC-signed request. Each of consume, balanceQuery,
     * revoke, refund and the two reversal builders sets it to null first, then stores the decoded
     * calMAC result, which is the same value written into field 64. The builders that use
     * build8583 never touch it.
     */
    private byte[] mac = null;

    /**
     * Picks one builder by getOperateType. It returns an empty string for a null order and for
     * codes with no case (3, 6 to 9, negatives and anything above 22). It also returns an empty
     * string whenever a builder throws, because result is assigned only after the call returns.
     * Codes 19 to 22 reach stub builders and so return null.
     */
    @Override
    public String requestPkg(OrderInfo orderInfo) {
        String result = "";
        try {
            if (orderInfo == null) {
                return result;
            }
            switch (orderInfo.getOperateType()) {
                case 0:// 签到
                    result = singIn(orderInfo);
                    break;
                case 1:// 消费
                    result = consume(orderInfo);
                    break;
                case 2:// 余额查询
                    result = balanceQuery(orderInfo);
                    break;
                case 4:// 撤销
                    result = revoke(orderInfo);
                    break;
                case 5:// 退货消费
                    result = refund(orderInfo);
                    break;
                case 15:// 消费冲正
                    result = reverseOfConsume(orderInfo);
                    break;
                case 16:// 撤销冲正
                    result = reverseOfRevoke(orderInfo);
                    break;
                case 11:// 批结算
                    result = batchSettlement(orderInfo);
                    break;
                case 19:// 预授权
                    result = preAuthorize(orderInfo);
                    break;
                case 20:// 预授权撤销
                    result = preAuthorizeRevoke(orderInfo);
                    break;
                case 21:// 预授权完成请求
                    result = preAuthorizeFinish(orderInfo);
                    break;
                case 22:// 预授权完成撤销请求
                    result = preAuthorizeFinishRevoke(orderInfo);
                    break;
                case 12:// POS状态上送
                    result = posStateUpload(orderInfo);
                    break;
                case 13:// POS参数传递
                    result = posParamsTransfer(orderInfo);
                    break;
                case 14:// POS参数传递完成
                    result = posParamsTransferFinish(orderInfo);
                    break;
                case 17:// POS非接参数传递
                    result = posRfParamsTransfer(orderInfo);
                    break;
                case 18:// POS非接参数传递完成
                    result = posRfParamsTransferFinish(orderInfo);
                    break;
                case 10:// 下载主密钥
                    result = downloadMK(orderInfo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller gets the empty initial value
            // and cannot tell a failed build from an unknown operate type.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always returns null.
     */
    @Override
    public String responsePkg() {
        return null;
    }

    @Override
    public String singIn(OrderInfo orderInfo) throws Exception {
        // A null or empty batch number falls back to "000001". Field 60 then becomes "00" +
        // "000001" + "004" = "00000001004". A stored batch "000123" gives "00000123004".
        String batchNo = TextUtils.isEmpty(orderInfo.getBatchNo()) ? "000001" : orderInfo.getBatchNo();//第一次签到
        // Sign-in sends fixed values in fields 11 and 63 and no card data. Its field 59 carries
        // only the T1, T5 and TD tags from get59MapSignIn.
        Map<Integer, Object> data = new HashMap<>();
        //bit11
        data.put(11, "000000");
        //终端号 bit41
        data.put(41, orderInfo.getTerminalNo());
        //商户号 bit42
        data.put(42, orderInfo.getMerchantCode());
        //bit59
        data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapSignIn(orderInfo)));
        //bit60
        data.put(60, "00" + batchNo + "004");
        //bit63
        data.put(63, "001");
        // Packed by build8583, so no bit 64 and no MAC are added to this message.
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_SIGN_IN, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        // The hex is parsed into a throwaway PosMsg that nothing reads afterwards. Its only effect
        // is that an exception from parsing propagates, which makes requestPkg return an empty
        // string.
        pfin.parseHex(posMsg.getHex());
        // Sign-in logs the whole hex string, unlike the card builders, which log only its length.
        LogUtils.logd("钱宝签到请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String consume(OrderInfo orderInfo) throws Exception {
        // Clearing mac first means that if any later step throws, the field keeps no MAC from an
        // earlier request.
        mac = null;
        Map<Integer, Object> data = new HashMap<>();

        // getCardInfo must be non-null, or this throws and requestPkg returns an empty string.
        // "00" selects the field set without IC data. "01" and "02" add field 23 and field 55. Any
        // other value leaves data empty, so the packed message carries only field 64.
        String vectorType = orderInfo.getCardInfo().getVectorType();
        if ("00".equalsIgnoreCase(vectorType)) {

            //bit02
            data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "000000");
            //bit04
            data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            // Track 2 is uppercased and one trailing F is dropped, so "1234D5678F" becomes
            // "1234D5678". Only a single F is removed. A null track 2 makes toUpperCase throw.
            String tk2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
            // Track 3 is optional; field 36 is added only when it is non-empty.
            String tk3 = orderInfo.getCardInfo().getTrack3Plain();
            //bit35
            data.put(35, tk2);
            //bit36
            if (!TextUtils.isEmpty(tk3)) {
                data.put(36, tk3);
            }
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");
            //bit52
            data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            //bit53
            data.put(53, "261000000000000");

            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapPay(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));

        } else if ("01".equalsIgnoreCase(vectorType) || "02".equalsIgnoreCase(vectorType)) {

            // In the IC branch the card number goes into field 2 only when present. Field 55 is
            // put without any check, whatever getIcData returns.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
                data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "000000");
            //bit04
            data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit23
            data.put(23, orderInfo.getCardInfo().getCardSerialNumber());
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            // The same single-F trim as the "00" branch; this branch never sends track 3.
            String tk2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
            //bit35
            data.put(35, tk2);
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");

            // PIN block is optional here, while the "00" branch above hex-decodes it without a
            // check.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
                //bit52
                data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            //bit53
            data.put(53, "261000000000000");
            //bit55
            data.put(55, orderInfo.getCardInfo().getIcData());
            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapPay(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));
        }

        // The message is assembled on a PosMsg field by field. This lets bit 64 and the MAC be set
        // on the same Pos8583 before getHex produces the final string.
        PosMsg msg = new PosMsg(MSG_TYPE_CONSUME);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);
        Pos8583 pos8583 = msg.getPos8583();

        // Fields are set in HashMap iteration order, not numeric order.
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        // Bit 64 is marked before calMAC runs while field 64 still has no value, so whatever
        // calMAC reads from pos8583 already shows the MAC field as present in the bitmap.
        pos8583.setBitmap(64, true);
        // The request is attached to the order before the MAC is computed and field 64 filled.
        orderInfo.setPos8583req(pos8583);
        // The local string shadows the field. calMAC returns hex, which is decoded to bytes, kept
        // in this.mac and written as field 64.
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        // Round-trip parse as in singIn; any exception propagates to requestPkg.
        pfin.parseHex(msg.getHex());
        // 报文含磁道明文与PIN块，只记录长度
        LogUtils.logd("钱宝消费请求的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    @Override
    public String balanceQuery(OrderInfo orderInfo) throws Exception {
        mac = null;
        Map<Integer, Object> data = new HashMap<>();
        String vectorType = orderInfo.getCardInfo().getVectorType();
        if ("00".equalsIgnoreCase(vectorType)) {
            //bit02
            data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "310000");
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            // Same single-F trim of track 2 as in consume.
            String tk2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
            // Track 3 is read here but sent only when non-empty, and only by this "00" branch.
            String tk3 = orderInfo.getCardInfo().getTrack3Plain();
            //bit35
            data.put(35, tk2);
            if (!TextUtils.isEmpty(tk3)) {
                //bit36
                data.put(36, tk3);
            }
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");
            //bit52
            data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            //bit53
            data.put(53, "261000000000000");
            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapBalance(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));

        } else if ("01".equalsIgnoreCase(vectorType) ||
                "02".equalsIgnoreCase(vectorType)) {
            //bit02
            data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "310000");
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit23
            data.put(23, orderInfo.getCardInfo().getCardSerialNumber());
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            String tk2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
            //bit35
            data.put(35, tk2);
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");
            // As in consume, the IC branch sends field 52 only when a PIN block is present.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
                //bit52
                data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            //bit53
            data.put(53, "261000000000000");
            //bit55
            data.put(55, orderInfo.getCardInfo().getIcData());
            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapBalance(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));
        }

        // Signed the same way as consume: bit 64 first, then calMAC, then field 64.
        PosMsg msg = new PosMsg(MSG_TYPE_BALANCE);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);
        Pos8583 pos8583 = msg.getPos8583();
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        pos8583.setBitmap(64, true);
        orderInfo.setPos8583req(pos8583);
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(msg.getHex());
        // 报文含磁道明文与PIN块，只记录长度
        LogUtils.logd("钱宝余额查询请求的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    @Override
    public String revoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        // Both tracks are prepared once before the vectorType check and shared by the branches.
        // Track 3 is used only by the "00" branch.
        String tk2 = orderInfo.getCardInfo().getTrack2Plain().toUpperCase();
        if (tk2.endsWith("F")) {
            tk2 = tk2.substring(0, tk2.length() - 1);
        }
        String tk3 = orderInfo.getCardInfo().getTrack3Plain();


        Map<Integer, Object> data = new HashMap<>();
        String vectorType = orderInfo.getCardInfo().getVectorType();
        if ("00".equalsIgnoreCase(vectorType)) {
            //bit02
            data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "200000");
            //bit04
            data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            //bit35
            data.put(35, tk2);
            if (!TextUtils.isEmpty(tk3)) {
                //bit36
                data.put(36, tk3);
            }
            //bit37
            data.put(37, orderInfo.getReferNo());
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");
            //bit52
            data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            //bit53
            data.put(53, "261000000000000");
            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapRevoke(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));
            //bit61
            data.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());

        } else if ("01".equalsIgnoreCase(vectorType) || "02".equalsIgnoreCase(vectorType)) {
            //bit02
            data.put(2, orderInfo.getCardInfo().getCardNo());
            //bit03
            data.put(3, "200000");
            //bit04
            data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
            //bit11
            data.put(11, orderInfo.getTn());
            //bit22
            data.put(22, DeviceUtil.getFN22Data(orderInfo));
            //bit23
            data.put(23, orderInfo.getCardInfo().getCardSerialNumber());
            //bit25
            data.put(25, "00");
            //bit26
            data.put(26, "06");
            //bit35
            data.put(35, tk2);
            //bit37
            data.put(37, orderInfo.getReferNo());
            //bit41
            data.put(41, orderInfo.getTerminalNo());
            //bit42
            data.put(42, orderInfo.getMerchantCode());
            //bit49
            data.put(49, "156");
            // Unlike consume's IC branch, this one puts no field 55. Apart from the optional PIN,
            // only field 23 sets it apart from the "00" branch.
            if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock())) {
                //bit52
                data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
            }
            //bit53
            data.put(53, "261000000000000");
            //bit59
            data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapRevoke(orderInfo)));
            //bit60
            data.put(60, DeviceUtil.getFN60Data(orderInfo));
            //bit61
            data.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());
        }
        // Same signing sequence as consume, ending with this message's MAC stored in the mac
        // field.
        PosMsg msg = new PosMsg(MSG_TYPE_REVOKE);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);

        Pos8583 pos8583 = msg.getPos8583();
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        pos8583.setBitmap(64, true);
        orderInfo.setPos8583req(pos8583);
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(msg.getHex());
        // 报文含磁道明文与PIN块，只记录长度
        LogUtils.logd("钱宝撤销的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    @Override
    public String refund(OrderInfo orderInfo) throws Exception {
        mac = null;
        // Track 2 gets the same uppercase and single trailing F trim as the other card builders.
        String track2 = orderInfo.getCardInfo().getTrack2Plain()
                .toUpperCase();
        if (track2.endsWith("F")) {
            track2 = track2.substring(0,
                    track2.length() - 1);
        }
        String track3 = orderInfo.getCardInfo().getTrack3Plain();

        Map<Integer, Object> data = new HashMap<>();

        //bit02
        data.put(2, orderInfo.getCardInfo().getCardNo());
        //bit03
        data.put(3, "200000");
        //bit04
        data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        //bit11
        data.put(11, orderInfo.getTn());
        //bit22
        data.put(22, DeviceUtil.getFN22Data(orderInfo));
        //bit25
        data.put(25, "00");
        //bit26
        data.put(26, "06");
        //bit35
        data.put(35, track2);
        if (!TextUtils.isEmpty(track3)) {
            //bit36
            data.put(36, track3);
        }
        //bit37
        data.put(37, orderInfo.getReferNo());
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());
        //bit49
        data.put(49, "156");
        // Field 52 is sent only when a PIN block exists.
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock())) {
            //bit52
            data.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));
        }
        //bit53
        data.put(53, "261000000000000");
        //bit59
        data.put(59, TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags, get59MapRefund(orderInfo)));
        //bit60
        data.put(60, "25" + orderInfo.getBatchNo() + "00050");

        //bit61
        data.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());


        //bit63
        data.put(63, "000");

        // Field 60 above is "25" + batch + "00050", so batch "000123" gives "2500012300050". Field
        // 61 joins the original batch, original trace and original date with no separators. The
        // message goes out under MSG_TYPE_RETURN.
        PosMsg msg = new PosMsg(MSG_TYPE_RETURN);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);

        Pos8583 pos8583 = msg.getPos8583();
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        pos8583.setBitmap(64, true);
        orderInfo.setPos8583req(pos8583);
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(msg.getHex());
        // 报文含磁道明文与PIN块，只记录长度
        LogUtils.logd("钱宝退款的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    @Override
    public String reverseOfConsume(OrderInfo orderInfo) throws Exception {
        mac = null;

        Map<Integer, Object> data = new HashMap<>();

        //bit02
        data.put(2, orderInfo.getCardInfo().getCardNo());
        //bit03
        data.put(3, "000000");
        //bit04
        data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        //bit11
        data.put(11, orderInfo.getTn());
        //bit22
        data.put(22, DeviceUtil.getFN22Data(orderInfo));
        //bit25
        data.put(25, "00");
        //bit39
        data.put(39, orderInfo.getFn39());
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());
        //bit49
        data.put(49, "156");
        //bit60
        data.put(60, DeviceUtil.getFN60Data(orderInfo));

        // Signed like consume; the mac field is overwritten with this message's MAC.
        PosMsg msg = new PosMsg(MSG_TYPE_REVERSE_CONSUME);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);
        Pos8583 pos8583 = msg.getPos8583();
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        pos8583.setBitmap(64, true);
        orderInfo.setPos8583req(pos8583);
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(msg.getHex());
        // 报文含卡号明文，只记录长度
        LogUtils.logd("钱宝消费冲正请求的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    @Override
    public String reverseOfRevoke(OrderInfo orderInfo) throws Exception {
        mac = null;

        Map<Integer, Object> data = new HashMap<>();

        //bit02
        data.put(2, orderInfo.getCardInfo().getCardNo());
        //bit03
        data.put(3, "200000");
        //bit04
        data.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        //bit11
        data.put(11, orderInfo.getTn());
        //bit22
        data.put(22, DeviceUtil.getFN22Data(orderInfo));
        //bit25
        data.put(25, "00");
        //bit39
        data.put(39, orderInfo.getFn39());
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());
        //bit49
        data.put(49, "156");
        //bit60
        data.put(60, DeviceUtil.getFN60Data(orderInfo));
        //bit61
        data.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());


        // Revoke reversal matches consume reversal with the revoke's processing code 200000, and
        // adds field 61, built like the one in revoke.
        PosMsg msg = new PosMsg(MSG_TYPE_REVERSE_REVOKE);
        msg.getTpdu().setTpdu(TPDU);
        msg.getHeader().setHeader(header);
        Pos8583 pos8583 = msg.getPos8583();
        for (Integer key : data.keySet()) {
            pos8583.setField(key, data.get(key));
        }
        pos8583.setBitmap(64, true);
        orderInfo.setPos8583req(pos8583);
        String mac = calMAC(pos8583, orderInfo);
        this.mac = SecurityUtil.hexDecode(mac);
        pos8583.setField(64, this.mac);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(msg.getHex());
        // 报文含卡号明文，只记录长度
        LogUtils.logd("钱宝撤销冲正请求的8583长度:" + msg.getHex().length());
        return msg.getHex();
    }

    /**
     * Settlement has no MAC and no card data. Field 48 comes from get48Fn, which takes no order
     * data. Field 60 is "00" + batch + "201", so batch "000123" gives "00000123201".
     */
    @Override
    public String batchSettlement(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit11
        data.put(11, orderInfo.getTn());
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());
        //bit48
        data.put(48, get48Fn());
        //bit49
        data.put(49, "156");
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + "201");
        //bit63
        data.put(63, "001");
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_BATCH_SETTLEMENT, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝批结算请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    /**
     * The pre-authorisation builders are stubs returning null. requestPkg passes that null through
     * as its result for codes 19 to 22.
     */
    @Override
    public String preAuthorize(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeRevoke(OrderInfo orderInfo) throws Exception {
        return null;
    }

    /**
     * Not reached from requestPkg; returns null.
     */
    @Override
    public String preAuthorizeCancelReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinish(OrderInfo orderInfo) throws Exception {
        return null;
    }

    /**
     * Not reached from requestPkg; returns null.
     */
    @Override
    public String preAuthorizeFinishCancelReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String preAuthorizeFinishRevoke(OrderInfo orderInfo) throws Exception {
        return null;
    }

    /**
     * Not reached from requestPkg; returns null.
     */
    @Override
    public String preAuthorizeFinishReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

    @Override
    public String posStateUpload(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());
        //状态上送类型
        String type = orderInfo.getParamsType() == 0 ? "372" : "382";
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + type);
        //bit62
        data.put(62, "1" + orderInfo.getStateUploadListSize());
        // Field 62 above is "1" followed by getStateUploadListSize as text, so a size of 12 gives
        // "112". No MAC is added.
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_STATE_UPLOAD, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝POS状态上送请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String posParamsTransfer(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());

        String type = orderInfo.getParamsType() == 0 ? "370" : "380";
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + type);
        //bit62
        data.put(62, SecurityUtil.hexDecode(orderInfo.getFn62()));
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_PARAMS_TRANSFER, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝POS参数传递请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String posParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());

        String type = orderInfo.getParamsType() == 0 ? "371" : "381";
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + type);
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_PARAMS_TRANSFER_FINISH, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝POS参数传递完成请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String posRfParamsTransfer(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());

        String type = "394";
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + type);
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_RF_PARAMS_TRANSFER, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝非接参数传递请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String posRfParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit41
        data.put(41, orderInfo.getTerminalNo());
        //bit42
        data.put(42, orderInfo.getMerchantCode());

        String type = "395";
        //bit60
        data.put(60, "00" + orderInfo.getBatchNo() + type);
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_RF_PARAMS_TRANSFER_FINISH, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝非接参数传递完成请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String downloadMK(OrderInfo orderInfo) throws Exception {
        Map<Integer, Object> data = new HashMap<>();
        //bit11
        data.put(11, "000000");
        //bit60
        data.put(60, "99000001004");
        //bit62  硬件序列号
        String input = "SEQNO" + orderInfo.getDeviceSn();
        data.put(62, input);
        PosMsg posMsg = Pos8583Builder.build8583(MSG_TYPE_TMK_DOWNLOAD, TPDU, header, data);
        // 验证组包是否正确
        PosMsg pfin = new PosMsg();
        pfin.parseHex(posMsg.getHex());
        LogUtils.logd("钱宝主密钥下载请求的8583:" + posMsg.getHex());
        return posMsg.getHex();
    }

    @Override
    public String calMAC(Pos8583 pos8583, OrderInfo orderInfo) {
        // MAC输入含磁道明文与PIN块，只记录长度
        LogUtils.logd("mac输入长度" + pos8583.getBytes().length);
        return DeviceFactory.getInstance().getDeviceBlock().calMac(pos8583, orderInfo.getPayChannel());
    }

    /**
     * Takes no order data. tranNum "1" goes through getLeftZeroNumString at widths 12 and 3, then
     * tranAmount "1" at widths 12 and 3, and a closing "0" is appended.
     */
    private String get48Fn() {
        StringBuffer buffer = new StringBuffer();
        //交易总笔数
        String tranNum = "1";
        //交易总金额
        String tranAmount = "1";
        buffer.append(StringUtil.getLeftZeroNumString(tranNum, 12))
                .append(StringUtil.getLeftZeroNumString(tranNum, 3))
                .append(StringUtil.getLeftZeroNumString(tranAmount, 12))
                .append(StringUtil.getLeftZeroNumString(tranAmount, 3))
                .append("0");
        return buffer.toString();
    }

    /**
     * 签到59域
     */
    private Map<String, String> get59MapSignIn(OrderInfo orderInfo) {
        // If the order has no card info, get59_T5 sends an empty RD and asks for ED over an empty
        // factor.
        Map<String, String> signInMap = new HashMap<>();
        //付款人，默认全上0
        signInMap.put("T1", "000000000000");
        //硬件认证
        signInMap.put("T5", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T5, get59_T5(orderInfo)));
        //通道包装，固定
        signInMap.put("TD", "FFF4");
        return signInMap;
    }


    /**
     * 消费59域
     *
     * @return
     */
    private Map<String, String> get59MapPay(OrderInfo orderInfo) {
        // T2 is sent as an empty string. T1 is whatever getPurchasePrintId returns, with no check.
        Map<String, String> payMap = new HashMap<>();
        //唯一打印码
        payMap.put("T1", orderInfo.getPurchasePrintId());
        //消费凭证号
        payMap.put("T2", "");
        //API免密标志
        payMap.put("T3", getT3(orderInfo));
        //安全信息
        payMap.put("T5", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T5, get59_T5(orderInfo)));
        //交易地理位置
        payMap.put("T4", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T4, get59_T4(orderInfo)));
        //通道包装，固定
        payMap.put("TD", "FFF4");
        //标签TS 59域里最后一个元素，必须填写在末尾
        payMap.put("TS", get59TS(orderInfo));
        // A HashMap keeps no insertion order, so putting TS last above does not by itself place it
        // last in the encoded field.
        return payMap;
    }

    /**
     * 余额查询59域
     *
     * @return
     */
    private Map<String, String> get59MapBalance(OrderInfo orderInfo) {
        // Balance query sends only the location tag and the TD tag, so no T1, T3, T5 or TS.
        Map<String, String> blanceQueryMap = new HashMap<>();
        //交易地理位置
        blanceQueryMap.put("T4", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T4, get59_T4(orderInfo)));
        //通道包装，固定
        blanceQueryMap.put("TD", "FFF4");
        return blanceQueryMap;
    }

    /**
     * 撤销消费59域
     *
     * @return
     */
    private Map<String, String> get59MapRevoke(OrderInfo orderInfo) {
        // Same three tags as the refund map: T1, T4 and TS, with no T5 or TD.
        Map<String, String> revokeMap = new HashMap<>();
        //唯一打印码
        revokeMap.put("T1", orderInfo.getPurchasePrintId());
        //交易地理位置
        revokeMap.put("T4", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T4, get59_T4(orderInfo)));
        //标签tS ,59域里 最后一个元素 必须填写 在 末尾
        revokeMap.put("TS", get59TS(orderInfo));
        return revokeMap;
    }

    /**
     * 退款交易59域
     *
     * @return
     */
    private Map<String, String> get59MapRefund(OrderInfo orderInfo) {
        // Identical in content to get59MapRevoke.
        Map<String, String> refundMap = new HashMap<>();
        //唯一打印码
        refundMap.put("T1", orderInfo.getPurchasePrintId());
        //交易地理位置
        refundMap.put("T4", TLVParser.buildTLV(TLVParser.GLOBE_BILL_59Tags_T4, get59_T4(orderInfo)));
        //标签tS ,59域里 最后一个元素 必须填写在末尾
        refundMap.put("TS", get59TS(orderInfo));
        return refundMap;
    }

    /**
     * 消费	API免密标志T3
     */
    private String getT3(OrderInfo orderInfoInfo) {
        // Gives "1" when the order's flag is set and "0" otherwise.
        String pwdAndSignFree = orderInfoInfo.isPwdAndSignFree() ? "1" : "0";
        return pwdAndSignFree;
    }

    /**
     * T4----获取经纬度
     */
    private Map<String, String> get59_T4(OrderInfo orderInfoInfo) {
        Map<String, String> map = new HashMap<>();
        //经度
        String jd = orderInfoInfo.getLongitude();
        //纬度
        String wd = orderInfoInfo.getLatitude();
        // Longitude and latitude each pass through subStrByStrAndLen with length 15 before being
        // nested under JD and WD.
        map.put("JD", StringUtils.subStrByStrAndLen(jd, 15));
        map.put("WD", StringUtils.subStrByStrAndLen(wd, 15));
        return map;
    }

    /**
     * T5---获取安全信息
     */
    private Map<String, String> get59_T5(OrderInfo orderInfoInfo) {
        // TY and VE are fixed literals. SN and ED come from the device block. RD is the same
        // six-character factor that ED is derived from, so both change from card to card.
        Map<String, String> t5Map = new HashMap<>();
        //类型
        t5Map.put("TY", "04");
        //密钥序列号
        t5Map.put("SN", getKSN());
        //ED/硬件序列号加密密文
        t5Map.put("ED", getHardwareSNCipher(orderInfoInfo));
        //RD/随机因子
        t5Map.put("RD", getEncryptedRandomFactor(orderInfoInfo));
        //VE/安全算法版本号
        t5Map.put("VE", "31FFF2QB");
        return t5Map;
    }

    /**
     * 随机因子，取卡号倒数六位，无卡号时为空
     */
    private String getEncryptedRandomFactor(OrderInfo orderInfoInfo) {
        //卡号倒数六位
        String encryptedRandomFactor = "";
        // Returns "" when card info is null or the card number is empty. Otherwise it returns the
        // last six characters, so "1234567890" gives "567890". A card number shorter than six
        // characters makes substring throw.
        if (orderInfoInfo.getCardInfo() != null) {
            if (!TextUtils.isEmpty(orderInfoInfo.getCardInfo().getCardNo())) {
                String cardNo = orderInfoInfo.getCardInfo().getCardNo();
                int length = cardNo.length();
                encryptedRandomFactor = cardNo.substring(length - 6, length);
            }
        }
        return encryptedRandomFactor;
    }

    /**
     * 密钥序列号
     */
    private String getKSN() {
        // Read from the device block on every call, once per field 59 built with T5.
        return DeviceFactory.getInstance().getDeviceBlock().getDeviceKSN();
    }

    /**
     * 硬件序列号加密密文
     */
    private String getHardwareSNCipher(OrderInfo orderInfoInfo) {
        //卡号倒数六位
        String encryptedRandomFactor = getEncryptedRandomFactor(orderInfoInfo);
        // Recomputes the factor instead of reusing RD's value. Both calls read the same card
        // number, so ED and RD stay consistent.
        return DeviceFactory.getInstance().getDeviceBlock().getDeviceKSNCipher(encryptedRandomFactor);
    }


    /**
     * 获得59域里的TS
     */
    private String get59TS(OrderInfo orderInfoInfo) {

        // uid is added only for a non-null user id and is stored as a string, so id 42 yields
        // "uid":"42".
        JSONObject jsonObject = new JSONObject();
        if (orderInfoInfo.getUserId() != null) {
            String uid = String.valueOf(orderInfoInfo.getUserId());
            jsonObject.put("uid", uid);
        }
        String remark = orderInfoInfo.getRemark();
        // ps is the Base64 of a non-empty remark and is simply left out if encoding throws. With
        // neither uid nor ps, the result is "{}".
        if (!TextUtils.isEmpty(remark)) {
            String ps = "";
            try {
                ps = Base64Utils.encodeBase64String(remark);
                jsonObject.put("ps", ps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String jsonString = JSONObject.toJSONString(jsonObject);
        return jsonString;
    }

    /**
     * Not reached from requestPkg; returns null.
     */
    @Override
    public String preAuthReverse(OrderInfo orderInfo) throws Exception {
        return null;
    }

}
