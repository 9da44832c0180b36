/*
 * Builds print jobs as a queue of PrintElement items (text, bitmaps, and barcodes rendered to
 * bitmaps), renders the queue into one bitmap and sends it to a PrinterSupport backend. Calls need
 * an order: setPrinterSupport, then initPrinter (which loads a typeface, creates or clears the
 * queue and resets line spacing), then append calls, then startPrintElement or startPrint. Appends
 * made before initPrinter or after releasePrinter are dropped. The print area and receipt mode set
 * beforehand apply to the next render only and are then reset. Results use 0 for success, negative
 * backend codes for paper, battery, temperature or unknown faults, and -5 for local parameter or
 * empty-queue errors.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.cylalix.smartpos.support.printer.PrinterSupport;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.BitmapUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.EncodingHandler;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintLine;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.PrintUtils;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.Template;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.XmlUtil;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterHelper {
    private final String TAG = PrinterHelper.class.getSimpleName();
    private static PrinterHelper mPrinterHelper;
    private final Context mContext;
    /**
     * Hardware backend; every printer call dereferences it, so setPrinterSupport must come before
     * initPrinter.
     */
    private PrinterSupport mPrinterSupport;
    /**
     * Pending elements of the current job; null until initPrinter and again after releasePrinter,
     * which makes appendPrintElement drop input.
     */
    private List<PrintElement> mPrintList;
    /**
     * Typeface for rendering text; initPrinter loads one only if none is set yet, so a setTypeface
     * value survives init.
     */
    private Typeface tf;
    /**
     * Line spacing in pixels passed to the renderer; every initPrinter resets it to 5.
     */
    private int yPixel;
    /**
     * Render width in pixels; 384 is both the default and the upper bound setPrintArea accepts.
     */
    private float mWidth = 384;
    /**
     * Maximum render height; 0 means no limit, checked after rendering in startPrintElement.
     */
    private float mHeight;
    private int mVerticalAlign;
    /**
     * Flag passed to printBitmap; the next startPrintElement uses it and then clears it.
     */
    private boolean mIsReceiptMode;

    private PrinterHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Same double-checked singleton as the terminal helper: the first call's context is the one
     * kept.
     */
    public static PrinterHelper getInstance(Context context) {
        if (mPrinterHelper == null) {
            synchronized (PrinterHelper.class) {
                if (mPrinterHelper == null) {
                    mPrinterHelper = new PrinterHelper(context);
                }
            }
        }
        return mPrinterHelper;
    }

    public void setPrinterSupport(PrinterSupport support) {
        mPrinterSupport = support;
    }

    public boolean initPrinter(PrinterInitListener listener) {
        // 初始化字体
        if (tf == null) {
            // Tries one system font file and falls back to a second if the first is missing.
            File file = new File("system/fonts/Unifont.ttf");
            if (!file.exists()) file = new File("system/fonts/Roboto-Light.ttf");
            tf = Typeface.createFromFile(file);
        }
        // 初始化PrintElement数据集合
        if(mPrintList == null) {
            mPrintList = new ArrayList<>();
        } else {
            // Re-initialising discards any elements appended but not yet printed.
            mPrintList.clear();
        }
        //行间距初始化为5
        yPixel = 5;
        // 初始化硬件打印模组
        return mPrinterSupport.initPrinter(listener);
    }

    public void releasePrinter() {
        // Nulling the list makes later appends a no-op until initPrinter runs again.
        if (mPrintList != null) {
            mPrintList.clear();
            mPrintList = null;
        }
        mPrinterSupport.releasePrinter();
    }

    public int getPrinterStatus() {
        return mPrinterSupport.getPrinterStatus();
    }

    /**
     * Prints the whole pending queue, so elements appended earlier go out in the same job. Null
     * text returns -5 without printing.
     */
    public int printText(String str, int alignment, int textsize, boolean isBold) {
        if (str == null) {
            TYLog.e(TAG, "param is null !");
            return -5;
        }
        PrintElement printElement;
        // Limit -1 keeps trailing empty strings: "A\n\nB\n" gives "A", "", "B", "", and each empty
        // one becomes a single space so it still takes up a line.
        String[] lines = str.split("\n", -1);
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) line = " ";
            printElement = new PrintElement(line, alignment, textsize, isBold);
            appendPrintElement(printElement);
        }
        return startPrintElement();
    }

    public int feedPaper(int lineNums) {
        return mPrinterSupport.feedPaper(lineNums);
    }

    public int printBitmap(Bitmap bitmap, boolean mode) {
        return mPrinterSupport.printBitmap(bitmap, mode);
    }

    /**
     * Renders the code with the given type at 384 by 200 pixels, queues it and prints the whole
     * queue; an encoding exception returns -1 and a null or empty code -5.
     */
    public int printBarcode(int barcodeType, String barcode) {
        if (barcode != null && barcode.length() != 0) {
            try {
                Bitmap bitmap = EncodingHandler.createQRCode(barcodeType, barcode, 384, 200);
                PrintElement printElement = new PrintElement(bitmap);
                appendPrintElement(printElement);
                return startPrintElement();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            TYLog.e(TAG, "params error !");
            return -5;
        }
    }

    public void printTemplate(Map map, String templateName, int delay, int startFeedPaper, int endFeedPaper, PrinterListener printerListener) {
    }

    /**
     * Parses the XML template, fills each line from the data map, queues one element per line and
     * prints, reporting only through the listener. Any exception is caught and reported as
     * onPrinterError(-1, message), including a parse error from a line's numeric attribute.
     */
    public void printCustomTemplate(
            Map<String, String> data
            , String templateName
            , String template
            , int delay
            , PrinterListener printerListener) {
        /* 先从xml文件解析开始*/
        try {
            // The optional delay blocks the calling thread before start is reported.
            if (delay > 0)
                SystemClock.sleep(delay);
            if (printerListener != null)
                printerListener.onPrinterStart(templateName);
            InputStream is = new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8));
            Template template1 = XmlUtil.sax(is);
            List<PrintLine> printLines = template1.getPrintLineList();
            for (PrintLine printline : printLines) {
                for (String key : data.keySet()) {
                    // A key matches a line by its name. Image-type names take the value as an
                    // encoded bitmap, set feed to 0 and stop scanning keys; Barcode picks its type
                    // from the template name; any other name replaces the line's text.
                    if (key.equals(printline.getName()))
                        if ("CardHolderSignature".equals(printline.getName()) || "Logo".equals(printline.getName()) || "Image1".equals(printline.getName()) || "Image2".equals(printline.getName()) || "Image3".equals(printline.getName())) {
                            printline.setBitmap(data.get(key));
                            printline.setFeedpaper("0");
                            break;
                        } else if ("Barcode".equals(printline.getName())) {
                            // These type strings are later turned into the barcode type with
                            // Integer.parseInt.
                            if ("QB_BANKQR".equals(template1.getName())) {
                                printline.setType("2");
                            } else if ("QB_MER_BANK".equals(template1.getName())) {
                                printline.setType("8");
                            } else {
                                printline.setType("9");
                            }
                            printline.setBarcode(data.get(key));
                        } else {
                            printline.setText(data.get(key));
                        }
                }
                //按图片、条码、文本分别生成打印元素
                if (printline.getBitmap() != null) {
                    String bmp = printline.getBitmap();
                    Bitmap bitmap = BitmapUtils.stringToBitmap(bmp);
                    if (bitmap != null) {
                        appendPrintElement(new PrintElement(bitmap));
                    }
                } else if (printline.getBarcode() != null) {
                    int type = Integer.parseInt(printline.getType());
                    String code = printline.getBarcode();
                    TYLog.i(TAG, "barCode : " + code);
                    Bitmap bitmap = null;
                    if (code != null && code.length() > 0) {
                        bitmap = EncodingHandler.createQRCode(type, code, 384, 200);
                    }
                    if (bitmap != null) {
                        appendPrintElement(new PrintElement(bitmap));
                    }
                } else {
                    // Text lines must carry numeric textsize and align values, or parseInt throws
                    // and the whole template ends in the error callback.
                    int size = Integer.parseInt(printline.getTextsize());
                    int align = Integer.parseInt(printline.getAlign());
                    int fontColor = printline.getGray();
                    String text = "";
                    TYLog.i(TAG, "title : " + printline.getTitle());
                    TYLog.i(TAG, "text : " + printline.getText());
                    // Title and text are joined with no separator: title "Total:" and text "12.00"
                    // print as "Total:12.00", and a line with neither adds nothing.
                    if (printline.getTitle() != null && printline.getTitle().length() > 0) {
                        text += printline.getTitle();
                    }
                    if (printline.getText() != null && printline.getText().length() > 0) {
                        text += printline.getText();
                    }
                    if (text != null && text.length() > 0) {
                        // Bold is derived from gray: values above 5 print bold, so 6 is bold and 5
                        // is not.
                        appendPrintElement(new PrintElement(text, align, size, fontColor > 5));
                    }
                }
            }
            // Status maps to callbacks: 0 ends, -2 reports paper out, and -3, -4 and -1 report
            // errors with a message. Other codes, including -5 for an empty queue or content
            // taller than the print area, reach no callback.
            int printerStatus = startPrintElement();
            if (printerListener != null) {
                if (printerStatus == 0)
                    printerListener.onPrinterEnd(templateName);
                else if (printerStatus == -2)  //out of paper
                    printerListener.onPrinterOutOfPaper();
                else {
                    if (printerStatus == -3) {
                        printerListener.onPrinterError(printerStatus, "battery is too low");    //the battery is too low
                    } else if (printerStatus == -4) {
                        printerListener.onPrinterError(printerStatus, "temperature is too high"); //temerature is too high
                    } else if (printerStatus == -1) {
                        printerListener.onPrinterError(printerStatus, "unknown"); //unknown
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (printerListener != null) {
                printerListener.onPrinterError(-1, e.getMessage());
            }
        }
    }

    /**
     * Append methods only queue elements, and nothing prints until startPrintElement or startPrint
     * runs; null input is ignored.
     */
    public void appendText(String text, int alignment, int textSize, boolean isBold) {
        if (text != null) {
            appendPrintElement(new PrintElement(text, alignment, textSize, isBold));
        }
    }

    public void appendBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            appendPrintElement(new PrintElement(bitmap));
        }
    }

    public void appendBarcode(int type, String data) {
        if (data != null) {
            try {
                // Unlike printBarcode, only a WriterException is caught here, and it is swallowed,
                // leaving the queue unchanged.
                Bitmap bitmap = EncodingHandler.createQRCode(type, data, 384, 200);
                appendPrintElement(new PrintElement(bitmap));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    public void appendScript(String script) {
        if (script != null) {
            // PrintUtils turns the script into elements, which are queued in order.
            List<PrintElement> printElements = PrintUtils.parsePrintLines(script);
            for (PrintElement printElement : printElements) {
                appendPrintElement(printElement);
            }
        }
    }

    /**
     * Uses the same status-to-callback mapping as printCustomTemplate under the fixed name
     * "printer"; -5 and other codes get no callback.
     */
    public void startPrint(PrinterListener printerListener) {
        if (printerListener != null) {
            printerListener.onPrinterStart("printer");
        }
        int resultCode = startPrintElement();
        if (printerListener != null) {
            if (resultCode == 0) {
                printerListener.onPrinterEnd("printer");
            } else if (resultCode == -2) {
                printerListener.onPrinterOutOfPaper();
            } else if (resultCode == -1) {
                printerListener.onPrinterError(resultCode, "unknown");
            } else if (resultCode == -3) {
                printerListener.onPrinterError(resultCode, "battery is too low");
            } else if (resultCode == -4) {
                printerListener.onPrinterError(resultCode, "temperature is too high");
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        if (typeface != null) {
            TYLog.d(TAG, "set typeface success");
            tf = typeface;
        } else {
            TYLog.d(TAG, "tf is null");
        }
    }

    public void setLineSpace(int yPixel) {
        // Zero is accepted, and a negative value is logged and the old spacing kept. initPrinter
        // resets spacing to 5, so call this after init.
        if (yPixel >= 0) {
            TYLog.d(TAG, "set setLineSpace success,yPixel = " + yPixel);
            this.yPixel = yPixel;
        } else {
            TYLog.d(TAG, "yPixel error: " + yPixel);
        }

    }

    public void appendPrintElement(PrintElement printElement) {
        // Reached before initPrinter or after releasePrinter; the element is dropped.
        if (mPrintList == null) {
            TYLog.e(TAG, "printElement is null!!!");
            return;
        }
        mPrintList.add(printElement);
    }

    /**
     * Renders all queued elements into one bitmap with the current typeface, spacing and print
     * area, clears the queue, then sends the bitmap. Width, height and receipt mode are reset on
     * both the success and the overflow path, while mVerticalAlign carries over. With a height
     * limit set, a taller render prints nothing and returns -5: for example, an area of 384 by 200
     * with a 260-pixel render. An empty or null queue also returns -5.
     */
    public int startPrintElement() {

        if (mPrintList != null && mPrintList.size() > 0) {
            Bitmap bitmap = BitmapUtils.buildPrintBitmap(mPrintList, tf, yPixel, mWidth, mHeight, mVerticalAlign);
            mPrintList.clear();
            if (mHeight > 0 && bitmap.getHeight() > mHeight) {
                mWidth = 384;
                mHeight = 0;
                mIsReceiptMode = false;
                TYLog.e(TAG, "startPrintElement: content out of range");
                return -5;
            }
            int result = printBitmap(bitmap, mIsReceiptMode);
            mWidth = 384;
            mHeight = 0;
            mIsReceiptMode = false;
            return result;
        } else {
            TYLog.e(TAG, "startPrintElement: mPrintList is null");
            return -5;
        }
    }

    public boolean setPrintArea(float width, float height, int vertical_align) {
        // Accepts widths 1 to 384 and any height of at least 1; anything else returns false and
        // leaves the area unchanged. Vertical align is stored without checks.
        if (width < 1 || width > 384 || height < 1) {
            return false;
        }
        this.mWidth = width;
        this.mHeight = height;
        this.mVerticalAlign = vertical_align;
        return true;
    }

    public void setReceiptMode(boolean isReceiptMode) {
        // Covers only the next startPrintElement, which clears it after use.
        mIsReceiptMode = isReceiptMode;
    }

    public boolean setLableAdcThreshold(int[] adcBuf, int adcBufLen) {
        return mPrinterSupport.setLableAdcThreshold(adcBuf, adcBufLen);
    }
}
