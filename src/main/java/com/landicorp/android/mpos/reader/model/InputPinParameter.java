package com.landicorp.android.mpos.reader.model;

/**
 * Parameters of a PIN entry on the reader: timeout in seconds, the amount as 12 digits in minor
 * units, and the card number the PIN block is bound to.
 */
public class InputPinParameter {

    private int timeout;

    private String amount;

    private String cardNO;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }
}
