/*
 * Stand-in for the trade gateway's business side (/api/trade.do): the acquirer logic behind one
 * decrypted, verified trade request. GatewayServer does the envelope; a handler answers the
 * business. The default answers every method with an error code, until a card-channel handler is
 * plugged in with GatewayServer.setTradeHandler.
 */
package com.gateway;

import java.util.LinkedHashMap;
import java.util.Map;

public interface TradeHandler {

    /**
     * Answers one trade request.
     *
     * @param request the decrypted message body, e.g.
     *                {"intfTradeService":"interface-trade.intfApiTrade","intfTradeMethod":"getTN",
     *                "IntfTradeParams":{...}} (values as parsed by fastjson: String, Integer,
     *                JSONObject, ...)
     * @return the reply's IntfTradeParams. The keys "CODE" and "DESC", when present, are taken
     *         out and become the reply's QDMSG CODE/DESC (default "000000"/"成功"). Only String
     *         values are covered by the reply signature.
     */
    Map<String, Object> handle(Map<String, Object> request);

    /** The default: no trade method is known. */
    TradeHandler UNKNOWN_METHOD = new TradeHandler() {
        @Override
        public Map<String, Object> handle(Map<String, Object> request) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("CODE", GatewayServer.CODE_UNKNOWN_METHOD);
            reply.put("DESC", "不支持的交易方法:" + request.get("intfTradeMethod"));
            return reply;
        }
    };
}
