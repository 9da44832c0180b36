package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.Map;

/**
 * Layout and printing are separate: the append and set calls build a page, and startPrint or
 * startPrintElement prints it. The print calls return PrinterConstant.PrintResult codes, while
 * getPrinterStatus returns PrinterConstant.PrinterStatus codes, and the two sets differ.
 */
public interface PrinterDevice {
    /**
     * 初始化打印机
     * @return
     */
    boolean initPrinter(PrinterInitListener listener);

    /**
     * Counterpart of initPrinter.
     */
    void releasePrinter();

    /**
     * 获取打印机状态
     * @return int 参见PrinterConstant.PrinterStatus
     */
    int getPrinterStatus();

    /**
     * 开始打印（排版和打印分离）
     */
    void startPrint(PrinterListener listener);

    /**
     * 添加需要打印的文本
     * @param content 打印的文字
     * @param grayLevel 浓度（0-5；0-FFE0B2，1-FFCC80，2-FFB74D，3-FFA726，4-FF9800，5-F57C00）
     * @param align 对齐（1-左；2-居中；3-右）
     * @param isBold 是否加粗（true-加粗；false-常规）
     */
    void appendText(String content, int grayLevel, int align, boolean isBold);

    /**
     * 添加二维码
     *
     * @param qrCodeType 二维码类型（0：AZTEC；1：CODABAR；2：CODE_39；3：CODE_93；4：CODE_128；5：DATA_MATRIX；6：EAN_8；7：EAN_13；
     * 8：ITF；9：MAXICODE；10：PDF_417；11：QR_CODE；12：RSS_14；13：RSS_EXPANDED；14：UPC_A；15：UPC_E；16：UPC_EAN_EXTENSION）
     * @param qrContent 二维码内容
     */
    void appendBarcode(int qrCodeType, String qrContent);

    /**
     * 添加图片
     *
     * @param bitmap 位图
     */
    void appendBitmap(Bitmap bitmap);

    /**
     * 设置页面行间距
     *
     * @param pixels 行间距像素 value >=0
     */
    void setLineSpace(int pixels);

    /**
     * 设置字体
     *
     * @param typeface 字体
     */
    void setTypeface(Typeface typeface);

    /**
     * 设置打印区域
     *
     * @param height 打印高度
     * @param width  打印宽度
     * @param align 遮罩的方向（1-上；2-居中；3-下）
     * @return 成功or失败
     */
    boolean setPrintArea(float height, float width, int align);


    /**
     * 打印
     * @return int 参见PrinterConstant.PrintResult
     */
    int startPrintElement();

    /**
     * 添加CanvasScriptToBitmap层
     * @param script js脚本
     */
    void appendScript(String script);

    /**
     * Adds one element to the page being built, like the other append calls. Nothing is printed
     * until a start call.
     */
    void appendPrintElement(PrintElement PrintElement);

    /**
     * 打印
     * @param bitmap 位图
     * @return int 参见PrinterConstant.PrintResult
     */
    int printBitmap(Bitmap bitmap);

    /**
     * 打印
     * @param content 内容
     * @param grayLevel  浓度（0-最淡；5-最深）
     * @param align 对齐（1-左；2-居中；3-右）
     * @param isBold 是否加粗
     * @return int 参见PrinterConstant.PrintResult
     */
    int printText(String content, int grayLevel, int align, boolean isBold);

    /**
     * 打印
     * @param content 内容
     * @param qrCodeType 二维码类型（0：AZTEC；1：CODABAR；2：CODE_39；3：CODE_93；4：CODE_128；5：DATA_MATRIX；6：EAN_8；7：EAN_13；
     * 8：ITF；9：MAXICODE；10：PDF_417；11：QR_CODE；12：RSS_14；13：RSS_EXPANDED；14：UPC_A；15：UPC_E；16：UPC_EAN_EXTENSION）
     * @return int 参见PrinterConstant.PrintResult
     */
    int printBarcode(int qrCodeType, String content);


    /**
     * 走纸
     * @param distance 距离
     * @return int 参见PrinterConstant.PrintResult
     */
    int feedPaper(int distance);
    /**
     * 开启/关闭小票模式
     *
     * @param isEnabled true-开启;false-关闭（默认关闭）
     */
    void setReceiptMode(boolean isEnabled);

    /**
     * 打印模板
     *
     * @param printData 打印数据
     * @param width 遮罩的宽度
     * @param height 遮罩的高度
     * @param align 遮罩的位置（1-上；2-居中；3-下）
     */
    void printTemplate(Map printData, String resourceId, int width, int height, int align, PrinterListener listener);

    /**
     * 设置LableAdc值界限
     *
     * @param values LableAdc值
     */
    boolean setLableAdcThreshold(int[] values);

     /**
     * 打印自定义模板
     *
     * @param printData 打印数据
     * @param templateContent 模板内容
     * @param width 遮罩的宽度
     */
    void printCustomTemplate(Map<String, String> printData, String resourceId, String templateContent, int width, PrinterListener listener);
}
