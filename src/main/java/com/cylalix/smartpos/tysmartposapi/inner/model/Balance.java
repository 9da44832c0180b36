/*
 * Immutable holder for a balance result. All four fields are set once in the constructor and are
 * exposed only through toString.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 电子现金余额
 */
public class Balance {

    private final String status;
    private final long balance;
    private final String atc;
    private final long lockAmount;

    public Balance(String status, long balance, String atc, long lockAmount) {
        this.status = status;
        this.balance = balance;
        this.atc = atc;
        this.lockAmount = lockAmount;
    }

    @Override
    public String toString() {
        return "Balance{status=" + status + ", balance=" + balance + ", atc=" + atc + ", lockAmount=" + lockAmount + "}";
    }
}
