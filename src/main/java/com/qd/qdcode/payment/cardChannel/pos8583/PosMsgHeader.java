/*
 * Keeps the message header as bytes packed by BcdUtils.encodeBcdCompress; getBytes returns null
 * until setHeader is called.
 */
package com.qd.qdcode.payment.cardChannel.pos8583;

import com.qd.qdcode.utils.BcdUtils;

import java.io.IOException;

public class PosMsgHeader {

    private byte[] header;

    public void setHeader(String usrHeader) throws Exception {
        header = BcdUtils.encodeBcdCompress(usrHeader);
    }

    public byte[] getBytes() throws IOException {
        return header;

    }
}
