/*
 * Prints text on the terminal printer by handing Printer.Progress objects to the device service,
 * which calls doPrint and then onFinish. startCustomPrint prints one free-form text. startPayPint
 * prints up to two receipts, one after another, starting the next from onFinish. Both paths read
 * the shared printContent field. Results reach subclasses through displayPrinterInfo, and device
 * failures through onDeviceServiceCrash.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;

public abstract class PrinterSample extends AbstractSample{
	/**
	 * Both progress objects print this field, so any start call overwrites what a pending print
	 * will print.
	 */
	private String printContent;
	private String[] printArray;
	/**
	 * Index into printArray of the receipt being printed; startPayPint resets it and
	 * payProgress.onFinish increments it.
	 */
	private int currentArray = 0;
	public PrinterSample(Context context) {
		super(context);
	}

	/**
	 * 启动自定义打印。 业务流程：
	 * startCustomPrint->customProgress.start->customProgress.onFinish
	 * 
	 * @param content
	 *            内容(自定义打印，根据示例，较为简单)。
	 */
	public void startCustomPrint(String content) {
		// Only RequestException is caught here, so any other exception from start() reaches the
		// caller.
		try {
			printContent = content;
			customProgress.start();
		} catch (RequestException e) {
			e.printStackTrace();
			onDeviceServiceCrash();
		}
	}

	/**
	 * 启动支付打印。 业务流程： startPayPint->payProgress.start->payProgress.onFinish
	 * 
	 * @param data
	 *            内容(支付打印) 默认打印两次;
	 */
	public void startPayPint(String[] data) {
		// The first entry is read here and the second, when there is one, in the first copy's
		// onFinish. Further entries are ignored. Resetting currentArray makes every call start from
		// the first copy.
		try {
			// A null or empty data array throws inside this try, and that ends in
			// onDeviceServiceCrash instead of printing.
			printArray = data;
			currentArray = 0;
			printContent = data[currentArray];
			payProgress.start();
		} catch (Exception e) {
			e.printStackTrace();
			onDeviceServiceCrash();
		}
	}

	protected abstract void displayPrinterInfo(String info);

	// ------------------------------监听
	/** 用户自己编辑打印内容时 */
	Printer.Progress customProgress = new Printer.Progress() {
		@Override
		public void doPrint(Printer printer) throws Exception {
			Printer.Format fmt = new Printer.Format();
			fmt.setAscSize(Printer.Format.ASC_DOT5x7);
			fmt.setAscScale(Printer.Format.ASC_SC1x1);
			printer.setFormat(fmt);
			// Custom prints truncate long lines automatically and feed four lines both before and
			// after the text.
			printer.setAutoTrunc(true);
			printer.feedLine(4);
			printer.printText(printContent);
			printer.feedLine(4);
		}

		@Override
		public void onCrash() {
			onDeviceServiceCrash();
		}

		@Override
		public void onFinish(int error) {
			// An error code of 0 means success; any other code is turned into text by the table
			// below.
			if (error == 0) {
				displayPrinterInfo("SUCCESS");
			} else {
				displayPrinterInfo("错误 - " + getErrorDescription(error));
			}
		}

		// Maps printer error codes to display text; unlisted codes come out as "unknown error
		// (n)". payProgress has an identical table, so edits must be made to both.
		public String getErrorDescription(int error) {
			String key;
			switch (error) {
			case 243: // 打印头温度过高.
				key = "打印过热";
				break;
			case 251: // 打印机核心故障（过快或过慢）.
				key = "打印机核心故障（过快或过慢）";
				break;
			case 238: // 打印机卡纸.
				key = "打印机卡纸";
				break;
			case 240: // 纸张用完.
				key = "纸张用完";
				break;
			case 224: // Printer head lift
				key = "Printer head lift";
				break;
			case 225: // 低电压保护.
				key = "低电压保护";
				break;
			case 227: // 低温保护.
				key = "低温保护";
				break;
			case 230:
				key = "The printer power is open";
				break;
			case 242:
				key = "硬件故障，找不到HP信号";
				break;
			case 244:
				key = "Paper-out, permit the latter operation";
				break;
			case 245:
				key = "操作缓冲区模式位置超出范围";
				break;
			case 246:
				key = "未找到黑色标记";
				break;
			case 247:
				key = "打印机忙";
				break;
			case 248:
				key = "Black label detection to black signal";
				break;
			case 252:
				key = "自动定位未找到对齐位置，纸张返回其原始位置";
				break;

			default:
				key = "unknown error (" + error + ")";
				break;
			}
			return key;
		}

	};

	/** 支付打印 */
	Printer.Progress payProgress = new Printer.Progress() {
		@Override
		public void doPrint(Printer printer) throws Exception {
			Printer.Format fmt = new Printer.Format();
			fmt.setAscSize(Printer.Format.ASC_DOT5x7);
			fmt.setAscScale(Printer.Format.ASC_SC1x1);
			printer.setFormat(fmt);
			// Unlike custom prints, no lines are fed before the receipt and auto-truncation is not
			// set.
			printer.printText(printContent);
			printer.feedLine(4);

		}

		@Override
		public void onCrash() {
			onDeviceServiceCrash();
		}

		@Override
		public void onFinish(int error) {
			if (error == 0) {
				// For example, with three entries, entries 0 and 1 print, then currentArray
				// reaches 2 and SUCCESS is shown.
				currentArray++;
				// At most 2 copies, one per entry of data.
				if (currentArray < 2 && currentArray < printArray.length) {
					printContent = printArray[currentArray];
					try {
						// The three-second pause blocks the thread delivering onFinish before the
						// next receipt starts.
						Thread.sleep(3000);
						payProgress.start();
					} catch (Exception e) {
						e.printStackTrace();
						onDeviceServiceCrash();
					}
				} else {
					displayPrinterInfo("SUCCESS");
				}
			} else {
				// An error stops the sequence, so later receipts are not printed.
				displayPrinterInfo("错误 - " + getErrorDescription(error));
			}
		}

		// Same table as customProgress.getErrorDescription; keep the two in step.
		public String getErrorDescription(int error) {
			String key;
			switch (error) {
			case 243: // 打印头温度过高.
				key = "打印过热";
				break;
			case 251: // 打印机核心故障（过快或过慢）.
				key = "打印机核心故障（过快或过慢）";
				break;
			case 238: // 打印机卡纸.
				key = "打印机卡纸";
				break;
			case 240: // 纸张用完.
				key = "纸张用完";
				break;
			case 224: // Printer head lift
				key = "Printer head lift";
				break;
			case 225: // 低电压保护.
				key = "低电压保护";
				break;
			case 227: // 低温保护.
				key = "低温保护";
				break;
			case 230:
				key = "The printer power is open";
				break;
			case 242:
				key = "硬件故障，找不到HP信号";
				break;
			case 244:
				key = "Paper-out, permit the latter operation";
				break;
			case 245:
				key = "操作缓冲区模式位置超出范围";
				break;
			case 246:
				key = "未找到黑色标记";
				break;
			case 247:
				key = "打印机忙";
				break;
			case 248:
				key = "Black label detection to black signal";
				break;
			case 252:
				key = "自动定位未找到对齐位置，纸张返回其原始位置";
				break;

			default:
				key = "unknown error (" + error + ")";
				break;
			}
			return key;
		}

	};
}
