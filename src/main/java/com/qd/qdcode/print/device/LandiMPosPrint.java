/*
 * Turns text into left-aligned, normal-font line objects and sends them to a PrivaDorMPOS reader
 * through printSlip, passing the reader's success or error on to a PrintListener. blockPrint
 * splits the text on newlines, and splitAry groups the lines into chunks of splitSize; the chunks
 * are then flattened back into one list in order, so chunking never changes what is printed.
 * Custom prints run on the caller's thread. Payment prints run on a new thread: they print the
 * first separator part and, on success, wait three seconds before printing the second. One shared
 * instance keeps the reader given when it is first created.
 */
package com.qd.qdcode.print.device;

import android.text.TextUtils;

import com.landicorp.android.mpos.reader.PrivaDorMPOS;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosPrintTextLine;
import com.qd.qdcode.print.BaseDevicePrint;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.print.utils.PrintUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 联迪-MPOS
 */
public class LandiMPosPrint extends BaseDevicePrint {

    private static volatile LandiMPosPrint instance;
    /**
     * 微型打印操作设备实例
     */
    private PrivaDorMPOS mLandi;


    /**
     * 打印超时时间
     */
    private int timeout = 30 * 1000;
    /**
     * Passed unchanged as the page count of every printSlip call.
     */
    private int pageCount = 1;
    /**
     * The same value is given to every text line built here.
     */
    private byte lineNo = 1;
    /**
     * Chunk size for splitAry; for example, 130 lines become two chunks of 65.
     */
    private int splitSize = 65;


    /**
     * 获取单例实例
     */
    public static LandiMPosPrint getInstance(PrivaDorMPOS privaDorMPOS) {
        // The reader passed on any later call is ignored once the instance exists.
        synchronized (LandiMPosPrint.class) {
            if (instance == null) {
                synchronized (LandiMPosPrint.class) {
                    if (instance == null) {
                        instance = new LandiMPosPrint(privaDorMPOS);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 实例化
     */
    LandiMPosPrint(PrivaDorMPOS privaDorMPOS) {
        mLandi = privaDorMPOS;
    }


    /**
     * 自定义打印
     */
    public void printCustom(String printData, final PrintListener listener) {
        // Null or empty text gives no lines, yet printSlip is still called with an empty list.
        String[] printTextArr = blockPrint(printData);
        Object[] objects = splitAry(printTextArr, splitSize);
        ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
        // The chunks are read back in order into one flat list, so the output keeps the original
        // line order.
        for (Object object : objects) {
            printTextArr = (String[]) object;
            for (int i = 0; i < printTextArr.length; i++) {
                MPosPrintLine line = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, lineNo, printTextArr[i]);
                lines.add(line);
            }
        }
        // The error code reaches the listener as a string next to the reader's message.
        mLandi.printSlip(pageCount, lines, timeout, new BasicReaderListeners.PrintListener() {
            @Override
            public void onPrintSucc() {
                listener.OnSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listener.OnFail(errorMsg, String.valueOf(errorCode));
            }
        });
    }

    /**
     * 智能化打印
     */
    public void printPayment(final String printData, final PrintListener listener) {
        // Without the separator, the whole text is the only part and a single slip is printed.
        final String[] printInfoArray = printData.contains(SEPARATOR_STAR) ? PrintUtil.getOtherPrintInfoArray(SEPARATOR_STAR, printData) : new String[]{printData};
        // Work runs on a new thread, so the caller returns before printing starts.
        new Thread() {
            @Override
            public void run() {
                String payInfo = printInfoArray[0];
                // Only the first two parts are used; any further parts are not printed.
                final String merchantInfo = printInfoArray.length > 1 ? printInfoArray[1] : null;
                String[] printTextArr = blockPrint(payInfo);
                Object[] objects = splitAry(printTextArr, splitSize);
                ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
                for (Object object : objects) {
                    printTextArr = (String[]) object;
                    for (int i = 0; i < printTextArr.length; i++) {
                        MPosPrintLine line = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, lineNo, printTextArr[i]);
                        lines.add(line);
                    }
                }
                mLandi.printSlip(pageCount, lines, timeout, new BasicReaderListeners.PrintListener() {
                    @Override
                    public void onPrintSucc() {

                        // A missing or empty second part ends the job with success after the first
                        // slip.
                        if (TextUtils.isEmpty(merchantInfo)) {
                            listener.OnSuccess();
                            return;
                        }
                        // 暂停3秒
                        try {
                            // Blocks whichever thread delivered the success callback; an interrupt
                            // is only logged, and the second slip still prints.
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
                        String[] printTextArr = blockPrint(merchantInfo);
                        Object[] objects = splitAry(printTextArr, splitSize);
                        for (Object object : objects) {
                            printTextArr = (String[]) object;
                            for (int i = 0; i < printTextArr.length; i++) {
                                MPosPrintLine line = new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.Font.NORMAL, lineNo, printTextArr[i]);
                                lines.add(line);
                            }
                        }
                        // Only this second slip's result is reported, so the listener gets one
                        // outcome per job.
                        mLandi.printSlip(pageCount, lines, timeout, new BasicReaderListeners.PrintListener() {
                            @Override
                            public void onPrintSucc() {
                                listener.OnSuccess();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                listener.OnFail(errorMsg, String.valueOf(errorCode));
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // A failed first slip skips the second part entirely.
                        listener.OnFail(errorMsg, String.valueOf(errorCode));
                    }
                });
            }
        }.start();
    }


    /**
     * 按回车符串分割
     */
    private String[] blockPrint(String str) {
        // Null or empty input gives an empty array.
        if (!TextUtils.isEmpty(str)) {
            // split drops trailing empty strings but keeps inner ones, so "a\n\nb\n" gives ["a",
            // "", "b"].
            return str.split("\n");
        } else {
            return new String[0];
        }
    }


    /**
     * 拆分数组
     */
    private Object[] splitAry(String[] ary, int subSize) {
        // Ceiling division: 130 lines with size 65 give 2 chunks, 131 give 3, and 0 lines give
        // none.
        int count = ary.length % subSize == 0 ? ary.length / subSize : ary.length / subSize + 1;
        List<List<String>> subAryList = new ArrayList<List<String>>();
        for (int i = 0; i < count; i++) {
            int index = i * subSize;
            List<String> list = new ArrayList<String>();
            int j = 0;
            // The last chunk may be short; 131 lines become chunks of 65, 65 and 1.
            while (j < subSize && index < ary.length) {
                list.add(ary[index++]);
                j++;
            }
            subAryList.add(list);
        }

        // Each list becomes a String[] because callers cast every element back to String[].
        Object[] subAry = new Object[subAryList.size()];

        for (int i = 0; i < subAryList.size(); i++) {
            List<String> subList = subAryList.get(i);
            String[] subAryIndex = new String[subList.size()];
            for (int j = 0; j < subList.size(); j++) {
                subAryIndex[j] = subList.get(j);
            }
            subAry[i] = subAryIndex;
        }

        return subAry;
    }

}
