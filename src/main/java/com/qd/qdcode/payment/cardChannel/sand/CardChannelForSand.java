/*
 * Builds the hex request packets that a card terminal sends over an ISO 8583 style channel.
 * requestPkg turns the order's operate type into a call to one builder. Each builder fills a
 * PosMsgSand with the fixed TPDU, flag and header and a field map read from OrderInfo, then adds
 * one field to the getSand8583() part. Financial builders flag bit 64, pass the message to calMAC,
 * which asks the device block, and set the decoded result as field 64 before that extra part is
 * added, so the extra part is never given to calMAC. Sign-in, settlement, state upload and
 * parameter messages carry no MAC, and downloadMK builds a plain PosMsg through Pos8583Builder.
 * The instance field mac is overwritten by every MAC-bearing call, so two requests built at once
 * on one instance share it.
 */
package com.qd.qdcode.payment.cardChannel.sand;

import android.text.TextUtils;

import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.StringUtils;
import com.qd.common.commonutils.TimeUtil;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.ICardChannel;
import com.qd.qdcode.payment.cardChannel.Pos8583Sand.PosMsgSand;
import com.qd.qdcode.payment.cardChannel.Pos8583Sand.Sand8583;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583Builder;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;
import com.qd.qdcode.utils.TLVParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：8583通道-杉德
 */
public class CardChannelForSand implements ICardChannel {
    private static String TAG = "CardChannelForSand";

    /* 交易 */
    public static final String MSG_TYPE_CONSUME = "0200";// 消费
    /**
     * Same message type as MSG_TYPE_CONSUME. On the wire a revoke differs from a purchase by field
     * 3 ("200000" against "000000") and by the original-transaction fields 37 and 61, not by this
     * value.
     */
    public static final String MSG_TYPE_REVOKE = "0200";// 消费撤销
    /**
     * Only message type in the class with this value; refund is the only builder that uses it.
     */
    public static final String MSG_TYPE_RETURN = "0220";// 退货
    /**
     * Both reversal constants share "0400". reverseOfConsume and reverseOfRevoke are told apart by
     * field 3 and by field 61, which only the revoke reversal sends.
     */
    public static final String MSG_TYPE_REVERSE_CONSUME = "0400";// 消费冲正
    public static final String MSG_TYPE_REVERSE_REVOKE = "0400";// 撤销冲正
    /**
     * Pre-authorisation and its revoke share "0100". The builders set field 3 to "030000" for the
     * authorisation and "200000" for the revoke, and only the revoke sends fields 37 and 61.
     */
    public static final String MSG_TYPE_PRE_AUTHORIZE = "0100";// 预授权
    public static final String MSG_TYPE_PRE_AUTHORIZE_REVOKE = "0100";// 预授权撤销
    /**
     * Same type as a plain purchase. preAuthorizeFinish is told apart by field 25 "06" (purchase
     * sends "00"), field 38 and field 61.
     */
    public static final String MSG_TYPE_PRE_AUTHORIZE_FINISH = "0200";// 预授权完成
    public static final String MSG_TYPE_PRE_AUTHORIZE_FINISH_REVOKE = "0200";// 预授权完成撤销
    /**
     * All four pre-authorisation reversal types share "0400" with the purchase reversals. The
     * builders differ in field 3, in field 4's amount source and in whether field 61 is sent.
     */
    public static final String MSG_TYPE_PRE_AUTHORIZE_REVERSE = "0400";// 预授权冲正
    public static final String MSG_TYPE_PRE_AUTHORIZE_FINISH_REVERSE = "0400";// 预授权完成冲正
    public static final String MSG_TYPE_PRE_AUTHORIZE_CANCEL_REVERSE = "0400";// 预授权撤销冲正
    public static final String MSG_TYPE_PRE_AUTHORIZE_FINISH_CANCEL_REVERSE = "0400";// 预授权完成撤销冲正
    public static final String MSG_TYPE_BATCH_SETTLEMENT = "0500";//交易请求_批结算
    /**
     * Balance query reuses "0200" and is identified by field 3 "310000" set in balanceQuery.
     */
    public static final String MSG_TYPE_BALANCE = "0200";//余额查询
    /**
     * Sign-in and master key download both use "0800". The last three digits of field 60 ("003"
     * against "004") tell them apart.
     */
    public static final String MSG_TYPE_SIGN_IN = "0800";// 签到

    /* 参数 */
    public static final String MSG_TYPE_TMK_DOWNLOAD = "0800";// 主密钥更新
    /**
     * State upload is the only "0820" message; field 60 ends in "372" or "382" depending on
     * getParamsType().
     */
    public static final String MSG_TYPE_STATE_UPLOAD = "0820";// 终端状态上送
    /**
     * The four parameter types all reuse "0800". Each builder ends field 60 with its own code:
     * 370/380, 371/381, 394 and 395.
     */
    public static final String MSG_TYPE_PARAMS_TRANSFER = "0800";// 参数传递
    public static final String MSG_TYPE_PARAMS_TRANSFER_FINISH = "0800";// 参数传递完成
    public static final String MSG_TYPE_RF_PARAMS_TRANSFER = "0800";// 非接参数传递
    public static final String MSG_TYPE_RF_PARAMS_TRANSFER_FINISH = "0800";// 非接参数传递完成

    /**
     * TPDU, sandFlag and header are written into every PosMsgSand the builders create. downloadMK
     * passes only TPDU and header to Pos8583Builder and has no flag part.
     */
    private final String TPDU = "6004010000";
    private final String sandFlag = "AABD";
    private final String header = "603200320004";
    /**
     * Holds the decoded MAC of the most recent MAC-bearing request. Each such builder sets it to
     * null first and then fills it just before setting field 64, so a failed build leaves it null
     * or holding that build's MAC.
     */
    private byte[] mac = null;

    /**
     * Returns "" for a null order, an unlisted operate type or any exception a builder throws. A
     * successful call returns the packet in hex from PosMsgSand.getHex() or PosMsg.getHex().
     */
    @Override
    public String requestPkg(OrderInfo orderInfo) {
        String pkg = "";
        try {
            // A null order is checked before the switch, because every builder reads from
            // orderInfo without a null check.
            if (orderInfo == null) {
                return pkg;
            }
            // Operate types 3, 6 to 9, anything above 26 and negatives fall to default, so pkg
            // stays "".
            switch (orderInfo.getOperateType()) {
                case 0://签到
                    pkg = singIn(orderInfo);
                    break;
                case 1://消费
                    pkg = consume(orderInfo);
                    break;
                case 2://余额查询
                    pkg = balanceQuery(orderInfo);
                    break;
                case 4://撤销
                    pkg = revoke(orderInfo);
                    break;
                case 5://退货
                    pkg = refund(orderInfo);
                    break;
                // From here on the cases have no labels; the builder names give the message: 10
                // master key download, 11 settlement, 12 state upload, 13 and 14 parameter
                // transfer and its finish, 15 and 16 reversals, 17 and 18 contactless parameters,
                // 19 to 26 the pre-authorisation family.
                case 10:
                    pkg = downloadMK(orderInfo);
                    break;
                case 11:
                    pkg = batchSettlement(orderInfo);
                    break;
                case 12:
                    pkg = posStateUpload(orderInfo);
                    break;
                case 13:
                    pkg = posParamsTransfer(orderInfo);
                    break;
                case 14:
                    pkg = posParamsTransferFinish(orderInfo);
                    break;
                case 15:
                    pkg = reverseOfConsume(orderInfo);
                    break;
                case 16:
                    pkg = reverseOfRevoke(orderInfo);
                    break;
                case 17:
                    pkg = posRfParamsTransfer(orderInfo);
                    break;
                case 18:
                    pkg = posRfParamsTransferFinish(orderInfo);
                    break;
                case 19:
                    pkg = preAuthorize(orderInfo);
                    break;
                case 20:
                    pkg = preAuthorizeRevoke(orderInfo);
                    break;
                case 21:
                    pkg = preAuthorizeFinish(orderInfo);
                    break;
                case 22:
                    pkg = preAuthorizeFinishRevoke(orderInfo);
                    break;
                case 23:
                    pkg = preAuthReverse(orderInfo);
                    break;
                case 24:
                    pkg = preAuthorizeFinishReverse(orderInfo);
                    break;
                case 25:
                    pkg = preAuthorizeCancelReverse(orderInfo);
                    break;
                case 26:
                    pkg = preAuthorizeFinishCancelReverse(orderInfo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // pkg is assigned only after a builder returns, so any exception leaves it "". A
            // caller cannot tell a failed build from an unsupported type, and the stack trace is
            // the only record.
            e.printStackTrace();
        }
        return pkg;
    }

    @Override
    public String responsePkg() {
        // Always returns null; no response is built here.
        return null;
    }

    /**
     * Sign-in request without a MAC. Bit 64 is never flagged and mac is not reset here. Field 62
     * is the only field given to setField as bytes.
     */
    @Override
    public String singIn(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_SIGN_IN);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(11, orderInfo.getTn());
        // Fields 12 and 13 come from the device clock at build time, as time and month-day in
        // TimeUtil's formats, so the same order built twice can give different packets.
        map.put(12, TimeUtil.getCurrentDate(TimeUtil.dateFormatHHmmss));
        map.put(13, TimeUtil.getCurrentDate(TimeUtil.dateFormatMMDD));
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        // Field 48 is a fixed string of fourteen zeros; nothing from the order goes into it.
        map.put(48, "00000000000000");
        // Field 60 is "00", the batch number, then "003". For batch "000001" this is
        // "00000001003"; the batch is used as given, without padding.
        map.put(60, "00" + orderInfo.getBatchNo() + "003");
        // getField62 returns hex text, which is decoded back to bytes in the loop below.
        map.put(62, getField62(orderInfo));
        map.put(63, "001");
        Pos8583 request8583 = posMsgSand.getPos8583();
        // HashMap iteration order is unspecified. Each key is passed with its own value, so no
        // field in this loop depends on the order of the others.
        for (Integer key : map.keySet()) {
            if (key == 62) {
                // Field 62 alone uses the three-argument setField with the hex decoded to bytes
                // and a trailing 0; every other field here goes through the two-argument form as a
                // String.
                request8583.setField(key, SecurityUtil.hexDecode((String) map.get(key)), 0);
            } else {
                request8583.setField(key, map.get(key));
            }
        }
        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        // Channel field 7 joins package name, version name and update time with the fixed tail
        // built by getSandField7.
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        // getHex() is taken only after both the standard fields and the channel field are set, so
        // the hex carries both parts.
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德签到请求的8583:" + hex);
        // The finished hex is parsed into a new PosMsgSand whose result is not kept. If parseHex
        // throws, the exception reaches requestPkg and "" is returned instead of the hex.
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Balance query: card data, PIN and IC data, a MAC in field 64 and channel field 7, with no
     * amount field.
     */
    @Override
    public String balanceQuery(OrderInfo info) throws Exception {
        // Clears the MAC from an earlier request, so if a step before the MAC fails the field is
        // not left holding another message's value.
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_BALANCE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        // Unlike consume, field 2 is set without an emptiness check, and getCardInfo() must be
        // non-null here and in the lines below, or a NullPointerException reaches requestPkg.
        map.put(2, info.getCardInfo().getCardNo());//银行卡号
        map.put(3, "310000");//ProcCode
        map.put(11, info.getTn());
        // Fields 22 and 60 come from DeviceUtil helpers that read the order; this class does not
        // show their contents.
        map.put(22, DeviceUtil.getFN22Data(info));
        map.put(23, info.getCardInfo().getCardSerialNumber());
        map.put(25, "00");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(41, info.getTerminalNo());
        map.put(42, info.getMerchantCode());
        map.put(49, "156");
        // The PIN block is sent only when present. It is hex text on the card info and is decoded
        // to bytes before it becomes field 52.
        if (!TextUtils.isEmpty(info.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(info.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(55, info.getCardInfo().getIcData());
        map.put(60, DeviceUtil.getFN60Data(info));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        // Bit 64 is flagged before calMAC, so the message passed in for MAC input already shows
        // field 64 in its bitmap, as in the bitmap that is sent.
        request8583.setBitmap(64,true);//标注 有Field64
        // The request is stored on the order before the MAC is computed and field 64 is set.
        info.setPos8583req(request8583);
        // calMAC returns the MAC as hex; it is decoded to bytes, kept in mac and set as field 64.
        // A change to the standard fields after this point would not be covered by the MAC.
        String encodeMACData = calMAC(request8583, info);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(info.getPackageName(),info.getVersionName(),info.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德余额查询请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Purchase request: optional card number, amount, card and PIN data, nested field 59 TLV, MAC,
     * and channel field 8 in place of field 7.
     */
    @Override
    public String consume(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_CONSUME);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        // Field 2 is left out when the card number is empty, so a purchase can be sent without a
        // card number.
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
            map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号

        map.put(3, "000000");
        // The transaction amount is padded to 12 digits; with the helper giving that exact width,
        // an amount "100" becomes "000000000100".
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));

        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "00");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(55, orderInfo.getCardInfo().getIcData());
        // Field 59 wraps the TLV strings from get59MapPay under TLVParser.F59Tags, so it is TLV
        // nested inside TLV. The 3 is passed to buildTLV unchanged.
        map.put(59, TLVParser.buildTLV(TLVParser.F59Tags, get59MapPay(orderInfo), 3));
        map.put(60, DeviceUtil.getFN60Data(orderInfo));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的8域
        Map<Integer, Object> map1 = new HashMap<>();
        // Purchase-type messages put AppUtil.getPwdFreeFlag() in channel field 8 and never set
        // channel field 7, unlike the other builders.
        map1.put(8, AppUtil.getPwdFreeFlag());
        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德消费请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Purchase reversal: fields 2 to 25 as in the purchase, plus field 39 from getFn39(). It has
     * no fields 26, 52, 53 or 59, so no PIN is sent.
     */
    @Override
    public String reverseOfConsume(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_REVERSE_CONSUME);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        // Field 2 is set even when empty here, unlike consume.
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "000000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "00");//服务条件码
        // Field 39 takes getFn39() from the order; this builder does not compute it.
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        map.put(55, orderInfo.getCardInfo().getIcData());
        map.put(60, DeviceUtil.getFN60Data(orderInfo));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }
        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        // Only the hex length is logged for this message, not the hex itself.
        LogUtils.logd("杉德消费冲正请求的8583长度:" + hex.length());
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Revoke: card data and amount, reference number in field 37, optional authorisation code, PIN
     * if present, and the original batch and trace in field 61.
     */
    @Override
    public String revoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_REVOKE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);

        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        // Processing code "200000" is what separates this from a purchase, since the message type
        // is the same "0200".
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "00");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(37, orderInfo.getReferNo());
        // Field 38 is sent only when an authorisation code exists; refund and preAuthorizeRevoke
        // send it always.
        if (!TextUtils.isEmpty(orderInfo.getAuthNo()))
            map.put(38, orderInfo.getAuthNo());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        // Field 61 is original batch plus original trace with no separator or date. Batch "000001"
        // and trace "000123" give "000001000123".
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }
        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德消费撤销请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Refund under type "0220": no fields 23 or 55, field 38 always set, a literal field 60 rather
     * than DeviceUtil's, and original date appended to field 61.
     */
    @Override
    public String refund(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_RETURN);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        // Field 22 is sent, but fields 23 and 55 are left out for refunds.
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(25, "00");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(37, orderInfo.getReferNo());
        map.put(38, orderInfo.getAuthNo());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码
        map.put(53, "261000000000000");//安全控制码
        // Field 60 is "25", the batch, then "00050". Batch "000001" gives "2500000100050".
        map.put(60, "25" + orderInfo.getBatchNo() + "00050");
        // Field 61 adds the original date after batch and trace, each concatenated as stored on
        // the order.
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());
        // Field 63 is "000" here; sign-in and settlement send "001".
        map.put(63, "000");

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德消费退货请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Reversal of a revoke. It uses the same processing code as the revoke. Field 61 holds the
     * original batch and trace but no date, and no PIN block is sent.
     */
    @Override
    public String reverseOfRevoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_REVERSE_REVOKE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "00");//服务条件码
        // Field 38 is optional here, as in revoke, while the pre-authorisation revoke and reversal
        // builders always set it.
        if (!TextUtils.isEmpty(orderInfo.getAuthNo()))
            map.put(38, orderInfo.getAuthNo());
        // Field 39 from getFn39() marks this as a reversal; the MAC and channel field 7 follow as
        // in revoke.
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }
        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德撤销冲正请求的8583长度:" + hex.length());
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Batch settlement: trace, terminal and merchant, totals from get48Fn(), field 60 ending in
     * "201". No MAC and no card data.
     */
    @Override
    public String batchSettlement(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_BATCH_SETTLEMENT);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(11, orderInfo.getTn());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        // get48Fn() returns fixed totals and does not count this terminal's transactions.
        map.put(48, get48Fn());
        map.put(49, "156");

        // Batch "000001" gives field 60 "00000001201".
        map.put(60, "00" + orderInfo.getBatchNo() + "201");
        map.put(63, "001");

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德批结请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * State upload ("0820") without MAC. Field 62 is sent as plain text, not hex-decoded bytes as
     * in sign-in and posParamsTransfer.
     */
    @Override
    public String posStateUpload(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_STATE_UPLOAD);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();

        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());

        //第一类参数 372，其余 382
        String paramsType = orderInfo.getParamsType() == 0 ? "372" : "382";
        map.put(60, "00" + orderInfo.getBatchNo() + paramsType);
        // Field 62 is "1" followed by the list size as decimal text: size 5 gives "15", size 12
        // gives "112", so the width depends on the number.
        map.put(62, "1" + orderInfo.getStateUploadListSize());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德状态上送请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Parameter transfer: terminal, merchant, field 60 with a type-dependent code and field 62
     * taken from the order.
     */
    @Override
    public String posParamsTransfer(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PARAMS_TRANSFER);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();

        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());

        //第一类参数 370，其余 380
        String paramsType = orderInfo.getParamsType() == 0 ? "370" : "380";
        map.put(60, "00" + orderInfo.getBatchNo() + paramsType);
        //获取参数
        map.put(62, SecurityUtil.hexDecode(orderInfo.getFn62()));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德参数传递请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Closes a parameter transfer. It repeats the terminal, merchant and field 60 layout with
     * "371" for type 0 and "381" otherwise, and sends no field 62.
     */
    @Override
    public String posParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PARAMS_TRANSFER_FINISH);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();

        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());

        //第一类参数 371，其余 381
        String paramsType = orderInfo.getParamsType() == 0 ? "371" : "381";
        map.put(60, "00" + orderInfo.getBatchNo() + paramsType);

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德参数传递完成请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Contactless parameter transfer. The code in field 60 is fixed at "394" and does not depend
     * on getParamsType().
     */
    @Override
    public String posRfParamsTransfer(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_RF_PARAMS_TRANSFER);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();

        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());

        map.put(60, "00" + orderInfo.getBatchNo() + "394");

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德非接参数传递请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Contactless parameter finish, with field 60 ending "395"; otherwise the same layout as
     * posRfParamsTransfer.
     */
    @Override
    public String posRfParamsTransferFinish(OrderInfo orderInfo) throws Exception {
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_RF_PARAMS_TRANSFER_FINISH);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();

        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());

        map.put(60, "00" + orderInfo.getBatchNo() + "395");

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德非接参数传递完成请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Master key download built through Pos8583Builder as a plain PosMsg, with TPDU and header but
     * no flag part, no channel field and no MAC.
     */
    @Override
    public String downloadMK(OrderInfo orderInfo) throws Exception {
        // An empty or null batch number falls back to "000001", so field 60 is at least
        // "99000001004".
        String batch = !TextUtils.isEmpty(orderInfo.getBatchNo()) ? orderInfo.getBatchNo() : "000001";
        Map<Integer, Object> requestFieldMap = new HashMap<>();
        // The trace is fixed at "000000"; getTn() is not used for this message.
        requestFieldMap.put(11, "000000");
        requestFieldMap.put(60, "99" + batch + "004");
        // Field 62 is the text "SEQNO" followed by the device serial, not hex-decoded. A null
        // serial would append "null" by Java string concatenation.
        requestFieldMap.put(62, "SEQNO" + orderInfo.getDeviceSn());
        PosMsg request = Pos8583Builder.build8583(MSG_TYPE_TMK_DOWNLOAD, TPDU, header, requestFieldMap);
        // As in the other builders, the hex is parsed into a PosMsg that is not returned; a parse
        // exception would reach requestPkg.
        PosMsg response = new PosMsg();
        response.parseHex(request.getHex());
        LogUtils.logd("杉德主密钥下载请求的8583:" + request.getHex());
        return request.getHex();
    }

    /**
     * Pre-authorisation: like consume but with field 3 "030000", field 25 "06" and message type
     * "0100", with the same field 59 TLV and channel field 8.
     */
    @Override
    public String preAuthorize(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
            map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号

        map.put(3, "030000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        // Field 25 is "06" across the pre-authorisation builders and "00" in the purchase, revoke,
        // refund and balance builders.
        map.put(25, "06");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(55, orderInfo.getCardInfo().getIcData());
        map.put(59, TLVParser.buildTLV(TLVParser.F59Tags, get59MapPay(orderInfo), 3));
        map.put(60, DeviceUtil.getFN60Data(orderInfo));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的8域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(8, AppUtil.getPwdFreeFlag());
        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Pre-authorisation reversal: the authorisation's fields without 26, 52, 53 or 59, plus field
     * 39. It keeps channel field 8, as consume and preAuthorize do.
     */
    @Override
    public String preAuthReverse(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_REVERSE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
            map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号

        map.put(3, "030000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        map.put(55, orderInfo.getCardInfo().getIcData());
        map.put(60, DeviceUtil.getFN60Data(orderInfo));

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的8域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(8, AppUtil.getPwdFreeFlag());
        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权冲正请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Pre-authorisation revoke: field 3 "200000", reference number and authorisation code always
     * set, and original batch, trace and date in field 61.
     */
    @Override
    public String preAuthorizeRevoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_REVOKE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(37, orderInfo.getReferNo());
        map.put(38, orderInfo.getAuthNo());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));

        map.put(53, "261000000000000");//安全控制码
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }
        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权撤销请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Reversal of a pre-authorisation revoke. It keeps field 53 but sends no PIN or field 26, and
     * it has no field 55, unlike preAuthReverse.
     */
    @Override
    public String preAuthorizeCancelReverse(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_CANCEL_REVERSE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(38, orderInfo.getAuthNo());
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        map.put(53, "261000000000000");//安全控制码
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }
        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权撤销冲正请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Pre-authorisation finish: field 4 comes from getPreAuthFinishAmount() rather than
     * getTransAmount(), with authorisation code, original data in field 61, field 59 TLV and
     * channel field 8.
     */
    @Override
    public String preAuthorizeFinish(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_FINISH);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
            map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号

        map.put(3, "000000");
        // Padded to 12 digits the same way as other amounts; the original authorised amount is not
        // sent.
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getPreAuthFinishAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(38, orderInfo.getAuthNo());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(55, orderInfo.getCardInfo().getIcData());
        map.put(59, TLVParser.buildTLV(TLVParser.F59Tags, get59MapPay(orderInfo), 3));
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的8域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(8, AppUtil.getPwdFreeFlag());
        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权完成请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Reversal of a pre-authorisation finish. The amount here is getPreAuthFinishAmount(), the
     * finish amount used by the request it reverses.
     */
    @Override
    public String preAuthorizeFinishReverse(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_FINISH_REVERSE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo()))
            map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号

        map.put(3, "000000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getPreAuthFinishAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(38, orderInfo.getAuthNo());
        // Field 39 marks the reversal; fields 26, 52, 53 and 59 are left out as in the other
        // reversals, but field 61 is kept.
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        map.put(55, orderInfo.getCardInfo().getIcData());
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的8域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(8, AppUtil.getPwdFreeFlag());
        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权完成冲正请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Revoke of a pre-authorisation finish. It uses getTransAmount() for field 4, not the finish
     * amount, and sends field 37 and channel field 7.
     */
    @Override
    public String preAuthorizeFinishRevoke(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_FINISH_REVOKE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(26, "06");//密码服务码
        map.put(37, orderInfo.getReferNo());
        map.put(38, orderInfo.getAuthNo());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
            map.put(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));//密码

        map.put(53, "261000000000000");//安全控制码
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权完成撤销请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Reversal of a finish revoke: the revoke's fields without 26, 37 or 52, plus field 39 and
     * field 53.
     */
    @Override
    public String preAuthorizeFinishCancelReverse(OrderInfo orderInfo) throws Exception {
        mac = null;
        PosMsgSand posMsgSand = new PosMsgSand(MSG_TYPE_PRE_AUTHORIZE_FINISH_CANCEL_REVERSE);
        posMsgSand.getTpdu().setTpdu(TPDU);
        posMsgSand.getSandFlag().setSandFlag(sandFlag);
        posMsgSand.getHeader().setHeader(header);
        //传入不同的参数
        Map<Integer, Object> map = new HashMap<>();
        map.put(2, orderInfo.getCardInfo().getCardNo());//银行卡号
        map.put(3, "200000");
        map.put(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
        map.put(11, orderInfo.getTn());
        map.put(22, DeviceUtil.getFN22Data(orderInfo));
        map.put(23, orderInfo.getCardInfo().getCardSerialNumber());
        map.put(25, "06");//服务条件码
        map.put(38, orderInfo.getAuthNo());
        map.put(39, orderInfo.getFn39());
        map.put(41, orderInfo.getTerminalNo());
        map.put(42, orderInfo.getMerchantCode());
        map.put(49, "156");

        map.put(53, "261000000000000");//安全控制码
        map.put(60, DeviceUtil.getFN60Data(orderInfo));
        map.put(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getOriginalDate());

        Pos8583 request8583 = posMsgSand.getPos8583();
        for (Integer key : map.keySet()) {
            request8583.setField(key, map.get(key));
        }

        request8583.setBitmap(64,true);//标注 有Field64
        orderInfo.setPos8583req(request8583);
        String encodeMACData = calMAC(request8583, orderInfo);
        mac = SecurityUtil.hexDecode(encodeMACData);
        request8583.setField(64, mac);

        //杉德的7域
        Map<Integer, Object> map1 = new HashMap<>();
        map1.put(7, getSandField7(orderInfo.getPackageName(),orderInfo.getVersionName(),orderInfo.getUpdateTime()));

        Sand8583 request8583_sand = posMsgSand.getSand8583();
        for (Integer key : map1.keySet()) {
            request8583_sand.setField(key, map1.get(key));
        }
        String hex = posMsgSand.getHex();
        LogUtils.logd("杉德预授权完成撤冲正销请求的8583:" + hex);
        PosMsgSand posMsg8583 = new PosMsgSand();
        posMsg8583.parseHex(hex);
        return hex;
    }

    /**
     * Logs the MAC input's length, then asks the device block to compute the MAC for the order's pay
     * channel. The returned hex string is decoded by the callers.
     */
    @Override
    public String calMAC(Pos8583 requestPos8583, OrderInfo orderInfo) {
        // getBytes() serialises the message here only to log the MAC input length, separately from
        // any serialisation calMac does.
        LogUtils.logd("mac输入长度" + requestPos8583.getBytes().length);
        // The pay channel of the order is passed to the device block. The returned hex is what
        // callers decode into field 64, and a null return would be passed on unchanged.
        String encodeMACData = DeviceFactory.getInstance().getDeviceBlock().calMac(requestPos8583, orderInfo.getPayChannel());
        return encodeMACData;
    }

    /**
     * With each helper call giving its requested width, the result is 12 + 3 + 12 + 3 digits plus
     * the trailing "0", 31 characters in all. The counts are fixed at 1.
     */
    private String get48Fn() {
        StringBuffer sb = new StringBuffer();
        sb.append(StringUtil.getLeftZeroNumString("1", 12))//1、 商户总数目
                .append(StringUtil.getLeftZeroNumString("1", 3))//2、 终端总数目
                .append(StringUtil.getLeftZeroNumString("1", 12))//3、 借记卡笔数，即消费成功的，刷卡的总笔数
                .append(StringUtil.getLeftZeroNumString("1", 3))//4、 终端总数目，即pos一共刷卡了多少
                .append("0");//5、 电子现金笔数，即使用电子现金交易的笔数
        return sb.toString();
    }

    /**
     * 组装59域的TLV数据
     *
     * @param orderInfo 支付订单信息
     */
    private Map<String, String> get59MapPay(OrderInfo orderInfo) {
        // The values under "A2" and "A5" are already TLV strings, which the caller wraps again
        // under F59Tags for field 59.
        Map<String, String> f59MapTLV = new HashMap<>();
        f59MapTLV.put("A2", TLVParser.buildTLV(TLVParser.FN59Tags_A2, get59_A2(orderInfo), 3));
        f59MapTLV.put("A5", TLVParser.buildTLV(TLVParser.FN59Tags_A5, get59_A5(orderInfo), 3));
        return f59MapTLV;
    }

    /**
     * Subtag "01" is fixed at "04" and "05" at a fixed literal. The card-derived factor is
     * computed twice for one order, here and inside getHardwareSNCipher, and both calls give the
     * same result.
     */
    private Map<String, String> get59_A2(OrderInfo orderInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("01", "04");
        map.put("02", getKSN());// KSN
        map.put("03", getEncryptedRandomFactor(orderInfo));// 加密随机因子
        map.put("04", getHardwareSNCipher(orderInfo));// 硬件 SN 加密密文
        map.put("05", "31FFF2SD");
        return map;
    }

    /**
     * Longitude and latitude get a leading "+" and go through subStrByStrAndLen with length 10.
     * Country and city subtags are fixed literals, and "05" is the fixed text "GCJ02".
     */
    private Map<String, String> get59_A5(OrderInfo orderInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("01", StringUtils.subStrByStrAndLen("+" + orderInfo.getLongitude(), 10));//经度
        map.put("02", StringUtils.subStrByStrAndLen("+" + orderInfo.getLatitude(), 10));//纬度
        map.put("03", "460");//国家
        map.put("04", "11");//城市
        map.put("05", "GCJ02");
        return map;
    }

    /**
     * 获取加密随机因子：取卡号后 6 位，无卡号时为空串
     *
     * @param orderInfo 支付订单数据
     */
    private String getEncryptedRandomFactor(OrderInfo orderInfo) {
        String factor = "";
        if (orderInfo.getCardInfo() != null && !TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo())) {
            String cardNo = orderInfo.getCardInfo().getCardNo();
            // Takes the last six characters: "1234567890123456" gives "123456". A card number
            // shorter than six characters makes substring throw StringIndexOutOfBoundsException,
            // which reaches requestPkg through the builder.
            factor = cardNo.substring(cardNo.length() - 6, cardNo.length());
        }
        return factor;
    }

    private String getKSN() {
        // Read from the device block on each call, so A2 holds whatever KSN the device reports at
        // build time.
        return DeviceFactory.getInstance().getDeviceBlock().getDeviceKSN();
    }

    private String getHardwareSNCipher(OrderInfo orderInfo) {
        String hardwareCipher = "";
        String RadomFactor = getEncryptedRandomFactor(orderInfo);
        // When the order has no card number the empty factor is still passed, so the device block
        // receives "" rather than null.
        hardwareCipher = DeviceFactory.getInstance().getDeviceBlock().getDeviceKSNCipher(RadomFactor);
        return hardwareCipher;
    }

    /**
     * 7域
     * @param packageName   软件包名
     * @param versionName   软件版本号
     * @param buidCode      编译码
     */
    private String getSandField7(String packageName,String versionName,String buidCode){
        StringBuffer sb = new StringBuffer();
        // Fields are joined with "|" and end with the fixed "06" and "02700000000". Package
        // "com.example.app", version "1.2.0" and update time "100" give
        // "com.example.app|1.2.0|100|06|02700000000"; a null part appears as "null".
        sb.append(packageName)
                .append("|")
                .append(versionName)
                .append("|")
                .append(buidCode)

                .append("|")
                .append("06")
                .append("|")
                .append("02700000000");
        return sb.toString();
    }

    private String getField62(OrderInfo orderInfo) {
        String licence = orderInfo.getDeviceLicence();
        // codeType holds the device serial number, despite its name.
        String codeType = orderInfo.getDeviceSn();
        StringBuffer sb = new StringBuffer();
        sb.append(codeType);
        // The licence goes before the serial, then a prefix "Sequence No" plus the two-digit
        // combined length is put in front. Licence "ABCD" and serial "12345678" give "Sequence
        // No12ABCD12345678", and a total of 100 or more prints three digits.
        sb.insert(0, licence);
        sb.insert(0, String.format("Sequence No%02d", sb.length()));
        return extend(sb.toString());
    }

    // GBK 编码后转十六进制，失败返回 null
    private String extend(String str) {
        String res = null;
        try {
            // Characters are encoded as GBK bytes before the hex step. A null input throws inside
            // the try, so extend returns null.
            byte[] bytes = str.getBytes("GBK");
            res = SecurityUtil.hexEncode(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
