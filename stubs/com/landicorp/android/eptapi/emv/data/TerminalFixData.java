// Stand-in for the A8 EMV kernel's terminal fixed data (acquirer, country, currencies, merchant category).
package com.landicorp.android.eptapi.emv.data;

public class TerminalFixData {
    private byte[] aquirerID;
    private byte[] countryCode;
    private byte[] transactionCurrency;
    private byte transactionCurrencyExp;
    private byte[] merchantCategoryCode;
    private byte[] referenceCurrency;
    private byte referenceCurrencyExp;

    public byte[] getAquirerID() {
        return aquirerID;
    }

    public void setAquirerID(byte[] aquirerID) {
        this.aquirerID = aquirerID;
    }

    public byte[] getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(byte[] countryCode) {
        this.countryCode = countryCode;
    }

    public byte[] getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setTransactionCurrency(byte[] transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    public byte getTransactionCurrencyExp() {
        return transactionCurrencyExp;
    }

    public void setTransactionCurrencyExp(byte transactionCurrencyExp) {
        this.transactionCurrencyExp = transactionCurrencyExp;
    }

    public byte[] getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public byte[] getReferenceCurrency() {
        return referenceCurrency;
    }

    public void setReferenceCurrency(byte[] referenceCurrency) {
        this.referenceCurrency = referenceCurrency;
    }

    public byte getReferenceCurrencyExp() {
        return referenceCurrencyExp;
    }

    public void setReferenceCurrencyExp(byte referenceCurrencyExp) {
        this.referenceCurrencyExp = referenceCurrencyExp;
    }

}
