// Stand-in for the A8 contactless CPU (ISO 14443-4) card driver: APDU exchange with the card.
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

public class RFCpuCardDriver extends RFDriver {
    public RFCpuCardDriver(IcCard card) {
        super(card);
    }

    /** Sends a command APDU; the answer ends with the two status bytes. */
    public byte[] exchangeApdu(byte[] apdu) throws RequestException {
        IcCard card = getCard();
        if (card == null) {
            throw new RequestException("card not active");
        }
        return card.transmit(apdu);
    }
}
