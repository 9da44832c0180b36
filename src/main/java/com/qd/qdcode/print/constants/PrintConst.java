package com.qd.qdcode.print.constants;

/**
 * 打印变量
 */
public class PrintConst {


    /**
     * 打印-付款码
     */
    public static final int PRINT_PAYMENT = 0;

    /**
     * 打印-自定义
     */
    public static final int PRINT_CUSTOM = 1;
}
