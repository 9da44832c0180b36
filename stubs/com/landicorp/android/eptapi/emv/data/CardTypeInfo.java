// Stand-in for the A8 EMV kernel's card interface selection for application selection (0 contact, 1 contactless).
package com.landicorp.android.eptapi.emv.data;

public class CardTypeInfo {
    private int cardType;
    private int protocol;

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

}
