/*
 * Keeps the TPDU as bytes packed by BcdUtils.encodeBcdCompress; getBytes returns null until
 * setTpdu is called.
 */
package com.qd.qdcode.payment.cardChannel.pos8583;

import com.qd.qdcode.utils.BcdUtils;

import java.io.IOException;

public class PosMsgTpdu {

    private byte[] tpdu;

    public void setTpdu(String usrTpdu) throws Exception {
        tpdu = BcdUtils.encodeBcdCompress(usrTpdu);
    }

    public byte[] getBytes() throws IOException {
        return tpdu;

    }
}
