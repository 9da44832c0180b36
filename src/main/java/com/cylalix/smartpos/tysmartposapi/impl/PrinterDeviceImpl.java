/*
 * Printer access for the app as one lazily created, shared instance that forwards each call to a
 * PrinterHelper. The constructor gets the helper with the BasePos context, then creates and
 * initializes a PrinterSupport and gives it to the helper, so the helper holds its support before
 * any forwarded call. Every method first checks the helper for null and, if it is missing, returns
 * a fixed fallback instead of calling through: -1 for int print results, -6 for the status, false
 * for booleans, and nothing for void methods.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.cylalix.smartpos.support.printer.PrinterSupport;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PrinterHelper;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;

import java.util.Map;

/**
 * 打印设备实现类
 */
public class PrinterDeviceImpl extends BasePos implements PrinterDevice {
	
	/**
	 * Static, so it is shared by every instance; it is assigned only in the constructor, and each
	 * method tests it for null before forwarding.
	 */
	private static PrinterHelper mPrinterHelper;
	
	private final String TAG = "PrinterDeviceImpl";

	private static PrinterDeviceImpl printerDevice;

	public static Map<String, String> printerMap;

	/**
	 * Order matters: the helper must exist before setPrinterSupport is called on it, and the
	 * support is initialized with the same context before it is handed over.
	 */
	private PrinterDeviceImpl() {
		mPrinterHelper = PrinterHelper.getInstance(getContext());
		PrinterSupport printerSupport = new PrinterSupport();
		printerSupport.init(getContext());
		mPrinterHelper.setPrinterSupport(printerSupport);
	}

	/**
	 * Double-checked creation: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from building two instances.
	 */
	public static PrinterDeviceImpl getInstance() {
		if (printerDevice == null) {
			synchronized (PrinterDeviceImpl.class) {
				if (printerDevice == null) {
					printerDevice = new PrinterDeviceImpl();
				}
			}
		}
		return printerDevice;
	}
	
	@Override
	public boolean initPrinter(PrinterInitListener printerInitListener) {
		if(mPrinterHelper != null) {
			return mPrinterHelper.initPrinter(printerInitListener);
		}
		return false;
	}

	@Override
	public void releasePrinter() {
		if (mPrinterHelper != null) {
			mPrinterHelper.releasePrinter();
		}
	}
	
	@Override
	public int printText(String text, int align, int fontSize, boolean isBold) {
		if(mPrinterHelper != null) {
			return mPrinterHelper.printText(text, align, fontSize, isBold);
		}
		return -1;
	}

	@Override
	public int feedPaper(int arg) {
		if(mPrinterHelper != null) {
			return mPrinterHelper.feedPaper(arg);
		}
		return -1;
	}

	@Override
	public int printBitmap(Bitmap bitmap) {
		if(mPrinterHelper != null) {
			// Always passes false as the helper's second argument, so callers of this interface
			// cannot set that flag.
			return mPrinterHelper.printBitmap(bitmap, false);
		}
		return -1;
	}

	@Override
	public int printBarcode(int barcodeType, String barcode) {
		if(mPrinterHelper != null) {
			return mPrinterHelper.printBarcode(barcodeType, barcode);
		}
		return -1;
	}

	@Override
	public void printTemplate(Map map, String templateName, int delay, int startFeedPaper, int endFeedPaper, PrinterListener printerListener) {
		if(mPrinterHelper != null) {
			mPrinterHelper.printTemplate(map, templateName, delay, startFeedPaper, endFeedPaper, printerListener);
		}
	}

	@Override
	public void printCustomTemplate(Map<String, String> map, String templateName, String format, int delay, PrinterListener printerListener) {
		if (mPrinterHelper != null) {
			mPrinterHelper.printCustomTemplate(map, templateName, format, delay, printerListener);
		}
	}

	@Override
	public int getPrinterStatus() {
		if(mPrinterHelper != null) {
			return mPrinterHelper.getPrinterStatus();
		}
		// The missing-helper fallback here is -6, not the -1 used by the print methods, so callers
		// can tell it apart from a status the helper returns.
		return -6;
	}

	// 自定义打印
	@Override
	public void appendText(String text, int align, int fontSize, boolean isBold) {
		if(mPrinterHelper != null) {
			mPrinterHelper.appendText(text, align, fontSize, isBold);
		}
	}

	// 自定义打印
	@Override
	public void appendBitmap(Bitmap bitmap) {
		if(mPrinterHelper != null) {
			mPrinterHelper.appendBitmap(bitmap);
		}
	}

	// 自定义打印
	@Override
	public void appendBarcode(int barcodeType, String barcode) {
		if(mPrinterHelper != null) {
			mPrinterHelper.appendBarcode(barcodeType, barcode);
		}
	}

	// 自定义打印
	@Override
	public void appendScript(String script) {
		if(mPrinterHelper != null) {
			mPrinterHelper.appendScript(script);
		}
	}

	// 自定义打印
	@Override
	public void startPrint(PrinterListener listener) {
		if(mPrinterHelper != null) {
			mPrinterHelper.startPrint(listener);
		}
	}

	@Override
	public void setTypeface(Typeface typeface) {
		if(mPrinterHelper != null) {
			mPrinterHelper.setTypeface(typeface);
		}
	}

	@Override
	public void setLineSpace(int spaceWidth) {
		if(mPrinterHelper != null) {
			mPrinterHelper.setLineSpace(spaceWidth);
		}
	}

	@Override
	public void appendPrintElement(PrintElement printElement) {
		if(mPrinterHelper != null) {
			mPrinterHelper.appendPrintElement(printElement);
		}
	}

	@Override
	public int startPrintElement() {
		if(mPrinterHelper != null) {
			return mPrinterHelper.startPrintElement();
		}
		return -1;
	}

	@Override
	public boolean setPrintArea(float width, float height, int verticalAlign) {
		if(mPrinterHelper != null) {
			return mPrinterHelper.setPrintArea(width, height, verticalAlign);
		}
		return false;
	}

	@Override
	public void setReceiptMode(boolean isReceiptMode) {
		if (mPrinterHelper != null) {
			mPrinterHelper.setReceiptMode(isReceiptMode);
		}
	}

	@Override
	public boolean setLableAdcThreshold(int[] buf) {

		if(mPrinterHelper != null) {
			// The array length is passed as the count, so the helper receives the whole array; a
			// null buf throws NullPointerException here when the helper is present.
			return mPrinterHelper.setLableAdcThreshold(buf, buf.length);
		}

		return false;
	}
}
