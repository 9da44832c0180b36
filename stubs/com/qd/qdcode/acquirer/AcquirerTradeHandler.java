/*
 * Stand-in for the card back end behind the trade gateway (/api/trade.do): plugged into
 * com.gateway.GatewayServer with setTradeHandler, it hands the request's pos8583 to the same
 * Acquirer that serves GlobeBill over TCP. pos8583 is Base64 of the bare ISO message for CUPA
 * (0022) and POSP (0081), hex of PosMsg for GlobeBill (0170), and hex of PosMsgSand (or of PosMsg
 * for the TMK download) for Sand (0323/0325). The reply params carry "pos8583" (the reply message
 * in the request's encoding) and "f39"; a decline becomes the reply's CODE "4000" + f39 with the
 * host text as DESC. deviceKeyDownload and a deviceSignIn without pos8583 (channels whose builder
 * has no sign-in message) work by device serial number: "mainKey" (TMK + check value, 40 hex),
 * "workKey" (PIK, MAK, TDK under the TMK with check values, 120 hex), "terminalId",
 * "merchantCode", "batchNo".
 */
package com.qd.qdcode.acquirer;

import com.gateway.TradeHandler;
import com.qd.qdcode.payment.cardChannel.Pos8583Sand.PosMsgSand;
import com.qd.qdcode.payment.cardChannel.Pos8583Sand.Sand8583;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class AcquirerTradeHandler implements TradeHandler {

    private final Acquirer acquirer;

    public AcquirerTradeHandler(Acquirer acquirer) {
        this.acquirer = acquirer;
    }

    @Override
    public Map<String, Object> handle(Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        String method = String.valueOf(request.get("intfTradeMethod"));
        @SuppressWarnings("unchecked")
        Map<String, Object> p = (Map<String, Object>) request.get("IntfTradeParams");
        String channel = text(p, "payChannelId");
        String sn = text(p, "deviceSn");
        String pos = text(p, "pos8583");
        try {
            if ("deviceKeyDownload".equals(method) || ("deviceSignIn".equals(method) && pos.isEmpty())) {
                String key = "deviceKeyDownload".equals(method) ? acquirer.downloadTmk(sn) : acquirer.signInKeys(sn);
                if (key == null) {
                    return error(reply, "400003", "终端未登记或未下载主密钥");
                }
                reply.put("deviceKeyDownload".equals(method) ? "mainKey" : "workKey", key);
                reply.put("terminalId", acquirer.terminalNo(sn));
                reply.put("merchantCode", acquirer.merchantCode(sn));
                reply.put("batchNo", acquirer.batchNo(sn));
                return reply;
            }
            if (p == null || !p.containsKey("pos8583")) {
                return UNKNOWN_METHOD.handle(request);
            }
            if (pos.isEmpty()) {
                return error(reply, "005001", "pos8583为空");
            }
            Pos8583 rsp;
            String out;
            if ("0022".equals(channel) || "0081".equals(channel)) {
                Pos8583 req = new Pos8583();
                req.parseBytes(Base64.getDecoder().decode(pos));
                rsp = acquirer.handle(req, channel);
                out = Base64.getEncoder().encodeToString(rsp.getBytes());
            } else {
                byte[] frame = Acquirer.unhex(pos);
                boolean sand = frame.length > 9 && (frame[7] & 0xff) == 0xAA && (frame[8] & 0xff) == 0xBD;
                if (sand) {
                    PosMsgSand req = new PosMsgSand();
                    req.parseBytes(frame);
                    rsp = acquirer.handle(req.getPos8583(), channel);
                    PosMsgSand msg = new PosMsgSand(rsp, new Sand8583());
                    msg.getTpdu().setTpdu(swapTpdu(frame));
                    msg.getSandFlag().setSandFlag("AABD");
                    msg.getHeader().setHeader(Acquirer.hex(Arrays.copyOfRange(frame, 9, 15)));
                    out = msg.getHex();
                } else {
                    PosMsg req = new PosMsg();
                    req.parseBytes(frame);
                    rsp = acquirer.handle(req.getPos8583(), channel);
                    PosMsg msg = new PosMsg(rsp);
                    msg.getTpdu().setTpdu(swapTpdu(frame));
                    msg.getHeader().setHeader(Acquirer.hex(Arrays.copyOfRange(frame, 7, 13)));
                    out = msg.getHex();
                }
            }
            String f39 = Acquirer.str(rsp, 39);
            reply.put("pos8583", out);
            reply.put("f39", f39);
            if (!"00".equals(f39)) {
                byte[] f59 = rsp.getFieldBytes(59);
                return error(reply, "4000" + f39,
                        f59 == null ? "交易失败" : new String(f59, 3, f59.length - 3, Acquirer.GBK));
            }
            return reply;
        } catch (Exception e) {
            return error(reply, "001001", "报文解析失败:" + e);
        }
    }

    private static String swapTpdu(byte[] frame) {
        String tpdu = Acquirer.hex(Arrays.copyOfRange(frame, 2, 7));
        return tpdu.substring(0, 2) + tpdu.substring(6, 10) + tpdu.substring(2, 6);
    }

    private static Map<String, Object> error(Map<String, Object> reply, String code, String desc) {
        reply.put("CODE", code);
        reply.put("DESC", desc);
        return reply;
    }

    private static String text(Map<String, Object> p, String key) {
        Object v = p == null ? null : p.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
