// Stand-in for the A8 thermal printer. Jobs run one at a time on the printer's own thread; what
// they print goes onto a paper roll a run reads with getPage() (and clears with clearPage()).
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.RequestException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Printer {
    /** Device error: the job itself failed. */
    public static final int ERROR_BUSY = 247;

    private static final StringBuilder PAPER = new StringBuilder();
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor();

    private Format format = new Format();
    private boolean autoTrunc;
    private final StringBuilder job = new StringBuilder();

    private Printer() {
    }

    public static synchronized String getPage() {
        return PAPER.toString();
    }

    public static synchronized void clearPage() {
        PAPER.setLength(0);
    }

    public void setFormat(Format format) throws RequestException {
        if (format == null) {
            throw new RequestException("format is null");
        }
        this.format = format;
    }

    /** With auto cut on, the paper is cut after the job. */
    public void setAutoTrunc(boolean autoTrunc) {
        this.autoTrunc = autoTrunc;
    }

    public void feedLine(int lines) throws RequestException {
        if (lines < 0) {
            throw new RequestException("bad line count " + lines);
        }
        for (int i = 0; i < lines; i++) {
            job.append('\n');
        }
    }

    /** Lines longer than the paper holds in the chosen font wrap onto the next line. */
    public void printText(String text) throws RequestException {
        if (text == null) {
            throw new RequestException("text is null");
        }
        int width = format.lineWidth();
        for (String line : text.split("\n", -1)) {
            while (line.length() > width) {
                job.append(line, 0, width).append('\n');
                line = line.substring(width);
            }
            job.append(line).append('\n');
        }
        // the text ends where its last line ended
        job.setLength(job.length() - 1);
    }

    public static class Format {
        public static final int ASC_DOT5x7 = 0;
        public static final int ASC_DOT7x7 = 1;
        public static final int ASC_DOT16x8 = 2;
        public static final int ASC_SC1x1 = 0;
        public static final int ASC_SC2x2 = 1;

        private int ascSize = ASC_DOT16x8;
        private int ascScale = ASC_SC1x1;

        public void setAscSize(int size) {
            ascSize = size;
        }

        public void setAscScale(int scale) {
            ascScale = scale;
        }

        /** Characters per line on 384-dot paper. */
        int lineWidth() {
            int dots = ascSize == ASC_DOT5x7 ? 6 : ascSize == ASC_DOT7x7 ? 8 : 12;
            return 384 / (dots * (ascScale == ASC_SC2x2 ? 2 : 1));
        }
    }

    public abstract static class Progress {
        public abstract void doPrint(Printer printer) throws Exception;

        public abstract void onFinish(int error);

        public abstract void onCrash();

        /** Queues the job; onFinish(0) follows once the whole page is out. */
        public void start() throws RequestException {
            DeviceService.checkLogin();
            ENGINE.execute(new Runnable() {
                @Override
                public void run() {
                    Printer printer = new Printer();
                    int error;
                    try {
                        printer.doPrintJob(Progress.this);
                        error = 0;
                    } catch (Exception e) {
                        error = ERROR_BUSY;
                    }
                    onFinish(error);
                }
            });
        }
    }

    private void doPrintJob(Progress progress) throws Exception {
        progress.doPrint(this);
        synchronized (Printer.class) {
            PAPER.append(job);
            if (autoTrunc) {
                PAPER.append('\f');
            }
        }
    }
}
