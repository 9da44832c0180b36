/*
 * Makes a PosMsg of the given type, packs the TPDU and header strings into it, then sets each map
 * entry on the Pos8583 body, with the key as the field number and the value as the content.
 */
package com.qd.qdcode.payment.cardChannel.pos8583;

import java.util.Map;

public class Pos8583Builder {

    public static PosMsg build8583(String msgType, String tpdu, String header, Map<Integer, Object> cfgMap) throws Exception {
        PosMsg lMsg = new PosMsg(msgType);
        lMsg.getTpdu().setTpdu(tpdu);
        lMsg.getHeader().setHeader(header);
        Pos8583 poser = lMsg.getPos8583();
        for (Integer e : cfgMap.keySet()) {
            poser.setField(e, cfgMap.get(e));
        }

        return lMsg;
    }

}
