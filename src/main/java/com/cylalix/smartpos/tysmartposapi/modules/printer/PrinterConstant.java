/*
 * Groups the integer codes of the printer API into nested holders of static constants, one holder
 * per kind of value. PrinterStatus answers getPrinterStatus, and PrintResult answers the print
 * calls. The other groups are passed in as arguments for font size, alignment and barcode type.
 * Each group has its own numbering, so a value must be read against its own group: out of paper is
 * 1 as a status but -2 as a print result.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

public class PrinterConstant {

    /**
     * Holds both positive and negative codes beside the zero normal state. The negative codes are
     * not consecutive; they jump from -3 to -11 and -12.
     */
    public static class PrinterStatus {
        public static final int STATUS_NORMAL = 0;
        public static final int STATUS_PRINTER_OUT_OF_PAPER = 1;//缺纸
        public static final int STATUS_PRINTER_SERVICE_NOT_BOUND = 2;
        public static final int STATUS_FIRST_GPIO_NOPOWER = -1;//供电异常
        public static final int STATUS_SECOND_GPIO_NOPOWER = -2;//供电异常
        public static final int STATUS_GET_GPIO_STATUS_ERROR = -3;
        public static final int TEMP_PROTECTION = -12;//温度保护
        public static final int BAT_SOC_LOW = -11;//低电量
    }

    /**
     * SUCCESS is zero and every failure is negative, so result < 0 covers any failure.
     */
    public static class PrintResult {
        public static final int SUCCESS = 0;
        public static final int ERROR = -1;
        public static final int OUT_OF_PAPER = -2;
        public static final int LOW_POWER = -3;
        public static final int OVERHEATED = -4;
        public static final int PARAMS_ERROR = -5;
        public static final int PRINTER_SERVICE_NOT_BOUND = -6;
    }

    /** 字体大小 */
    public static class FontSize {
        /**
         * Codes are not ordered by size. For each size, the height variant is one below the width
         * variant, for example SMALL_HEIGHT 0x0B and SMALL_WIDTH 0x0C. The plain sizes skip 0x02
         * and 0x04.
         */
        public static final int FONT_SIZE_SMALL	= 0x01;	//小号
        public static final int FONT_SIZE_MIDDLE = 0x03;	//中号
        public static final int FONT_SIZE_LARGE	= 0x05;	//大号
        public static final int FONT_SIZE_HUGE	= 0x06;	//特大号
        public static final int FONT_SIZE_SMALL_WIDTH 	= 0x0C;	//小号宽体
        public static final int FONT_SIZE_SMALL_HEIGHT 	= 0x0B;	//小号高体
        public static final int FONT_SIZE_MIDDLE_WIDTH = 0x0E;	//中号宽体
        public static final int FONT_SIZE_MIDDLE_HEIGHT = 0x0D;	//中号高体
        public static final int FONT_SIZE_LARGE_WIDTH 	= 0x10;	//大号宽体
        public static final int FONT_SIZE_LARGE_HEIGHT 	= 0x0F;	//大号高体
        public static final int FONT_SIZE_HUGE_WIDTH 	= 0x12;	//特大号宽体
        public static final int FONT_SIZE_HUGE_HEIGHT 	= 0x11;	//特大号高体
    }

    /** 水平对齐 */
    public static class Align {
        /**
         * Uses the same values 1 to 3 as VerticalAlign, so passing a constant from the wrong group
         * compiles without error.
         */
        public static final int ALIGN_LEFT = 0x01;
        public static final int ALIGN_CENTER = 0x02;
        public static final int ALIGN_RIGHT = 0x03;
    }

    /** 垂直对齐 */
    public static class VerticalAlign {
        public static final int ALIGN_UP = 0x01;
        public static final int ALIGN_CENTER = 0x02;
        public static final int ALIGN_DOWN = 0x03;
    }

    /** 条码类型 */
    public static class QrCodeType {
        /**
         * EncodingHandler.createQRCode gives its own format only to AZTEC through ITF (0 to 8).
         * Values 9 to 16, QR_CODE included, and any other number fall to its default case and come
         * out as a fixed-size QR code.
         */
        public static final int AZTEC = 0;//AZTEC
        public static final int CODABAR = 1;//CODABAR
        public static final int CODE_39 = 2;//CODE_39
        public static final int CODE_93 = 3;//CODE_93
        public static final int CODE_128 = 4;//CODE 128
        public static final int DATA_MATRIX = 5;//DATA MATRIX
        public static final int EAN_8 = 6;//EAN 8
        public static final int EAN_13 = 7;//EAN 13
        public static final int ITF = 8;//ITF(交叉25码）
        public static final int MAXICODE = 9;//MAXICODE
        public static final int PDF_417 = 10;//PDF 417
        public static final int QR_CODE = 11;//QR CODE
        public static final int RSS_14 = 12;//RSS 14
        public static final int RSS_EXPANDED = 13;//RSS EXPANDED
        public static final int UPC_A = 14;//UPC A
        public static final int UPC_E = 15;//UPC E
        public static final int UPC_EAN_EXTENSION = 16;//UPC/EAN extension
    }

}
