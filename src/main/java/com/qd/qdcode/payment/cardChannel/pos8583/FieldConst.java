/*
 * String keys for ISO 8583 fields. Each value equals its constant's name, and each name ends in a
 * field number, so a key shows which field it stands for.
 */
package com.qd.qdcode.payment.cardChannel.pos8583;

public class FieldConst {
    public static final String TERMINAL_ID_41 = "TERMINAL_ID_41";
    public static final String RETRIEVAL_REFERENCE_NO_37 = "RETRIEVAL_REFERENCE_NO_37";
    public static final String MER_CODE_42 = "MER_CODE_42";
    public static final String MER_NAME_43 = "MER_NAME_43";
    public static final String BANK_CODE_44 = "BANK_CODE_44";
    public static final String DATE_13 = "DATE_13";
    public static final String TIME_12 = "TIME_12";
    public static final String CUSTOM_59 = "CUSTOM_59";

    /**
     * In Pos8583's field table, field 54 is a variable-length ASCII field.
     */
    public static final String BALANCE_AMOUNT_54 = "BALANCE_AMOUNT_54";

    public static final String CUSTOM_62 = "CUSTOM_62";
    public static final String BATCH_NO_60 ="BATCH_NO_60";

}
