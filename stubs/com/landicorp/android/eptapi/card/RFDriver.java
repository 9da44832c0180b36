// Stand-in for the A8 contactless card driver of an activated card.
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

public class RFDriver {
    private IcCard card;

    public RFDriver(IcCard card) {
        this.card = card;
    }

    public synchronized void halt() throws RequestException {
        if (card == null) {
            throw new RequestException("card not active");
        }
        card = null;
    }

    /** The activated card, or null after halt. */
    public synchronized IcCard getCard() {
        return card;
    }
}
