package com.qd.qdcode.payment.cardChannel.pos8583;

import com.qd.qdcode.payment.cardChannel.iso8583.ISO8583Base;

public class Pos8583 extends ISO8583Base {

    /**
     * Encoding codes for the second column of fieldsDef. NA (0) also fills the padding column when
     * no padding applies.
     */
    public final int NA = 0;
    public final int BINARY = 1;
    public final int ASCII = 2;

    public final int NUMBER = 3;
    public final int BCD = 4;


    /**
     * Padding codes for the fifth column of fieldsDef. NONE shares the value 0 with NA and FIXED.
     */
    public final int NONE = 0;
    public final int LeftSpace = 1;
    public final int LeftZero = 2;
    public final int RightSpace = 3;
    public final int RightZero = 4;

    /**
     * Length kinds for the third column. Each row reads: field number, encoding, length kind,
     * length, padding.
     */
    public final int FIXED = 0;
    public final int VAR = 1;

    /**
     * The table is assigned after super(), so it replaces anything the base constructor set. It
     * defines only the field numbers listed here.
     */
    public Pos8583() throws Exception {
        super();
        // {field no, encoding, fixed/variable, length, padding}
        fieldsDef = new int[][]{
                {2, BCD, VAR, 1, BCD},   //Primary account number    //卡的主要帐号
                {3, BCD, FIXED, 3, NA},   // Processing code    //处理码
                {4, BCD, FIXED, 6, LeftZero},   // Transaction amount 交易金额
                {11, BCD, FIXED, 3, NA}, //  Trace Number   Trace No./pos流水号
                {12, BCD, FIXED, 3, NA},   // Time, local transaction
                {13, BCD, FIXED, 2, NA},   // Date,local Transaction
                {14, BCD, FIXED, 2, NA},   // Expiry Date
                {15, BCD, FIXED, 2, NA}, // Date Settlement
                {22, BCD, FIXED, 2, BCD},    //Pos Entry Mode
                {23, BCD, FIXED, 2, LeftZero},    //Card Sequence Number
                {25, BCD, FIXED, 1, BCD},    //pos条件代码
                {26, BCD, FIXED, 1, NA},    //pos读取pin码长
                {31, ASCII, FIXED, 8, RightSpace},    //Acquirer Reference Number
                {32, BCD, VAR, 1, NA},    //Acquiring Institution Identification Code
                {35, BCD, VAR, 1, NA},    //Track 2 data
                {36, BCD, VAR, 2, NA},    //Track 3data
                {37, ASCII, FIXED, 12, RightSpace},    //Retrieval Reference Number  检索码
                {38, ASCII, FIXED, 6, RightSpace},    //Authorization Identification Response
                {39, ASCII, FIXED, 2, RightSpace},    //Action Code
                {41, ASCII, FIXED, 8, RightSpace},    //Terminal ID  //编号
                {42, ASCII, FIXED, 15, RightSpace},    //Card acceptor ID code  商户号
                {43, ASCII, FIXED, 40, NA},    //Card acceptor name/location
                {44, ASCII, VAR, 1, NA},    //Additional Response Data
                {48, BCD, VAR, 2, NA},    //Additional data - Private
                {49, ASCII, FIXED, 3, NA},    //Currency Code ,Transaction  国家码tran
                {52, BINARY, FIXED, 8, NA},    // PIN Data
                {53, BCD, FIXED, 8, NA},    //Security / Com Control info
                {54, ASCII, VAR, 2, NA},    //Additional amount
                {55, BINARY, VAR, 2, NA},    //ICC system related data
                {59, ASCII, VAR, 2, NA},    //echo data

                {60, BCD, VAR, 2, NA},    //Reserved(ISO)/Free Defined Data
                {61, BCD, VAR, 2, NA},    //Reserved(ISO)

                {62, ASCII, VAR, 2, NA},   // original message Additional amount
                {63, ASCII, VAR, 2, NA},    //Reserved(ISO)

                {64, BINARY, FIXED, 8, NA},    //Message Authentication Code Field

        };
    }

    /**
     * this() runs first, so the field table exists before setMsgType is applied.
     */
    public Pos8583(String msgType) throws Exception {
        this();
        setMsgType(msgType);
    }

    /**
     * Field 39 is defined as ASCII, so its bytes are decoded with the base charEncoding.
     */
    public String getResponseCode() throws Exception {

        byte[] r = getFieldBytes(39);
        return new String(r, charEncoding);

    }

}
