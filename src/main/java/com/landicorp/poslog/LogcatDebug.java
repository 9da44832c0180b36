/*
 * Captures Android logcat output for one buffer into a date-named text file under a configurable
 * directory. startLogcat spawns a worker thread that runs writeLogcat. writeLogcat claims the
 * capture under the object lock, launches "logcat -b <level>" and copies each output line,
 * prefixed with the current time, into the file. It switches to a new file when the date-derived
 * name changes or the file disappears. The isExit flag is true while idle and stopLogcat sets it
 * to end the reader loop; captureThread lets a newer start end an older loop that has not yet seen
 * the stop.
 */
package com.landicorp.poslog;

import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.SystemLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 *  LogcatDebug:logcat调试功能类
 * <p>
 * 打开一个线程写入日志文件,文件名变化时切换到新文件
 */
public class LogcatDebug {
    private final static String TAG = "landi_tag_andcomlib_Logcat";

    public final static String MAIN = "main";
    public final static String EVENTS="events";
    public final static String RADIO="radio";

    /**
     * Buffer passed to logcat -b and used for the file suffix; changing it during a capture
     * changes only the file name, since the running process keeps the buffer it was started with.
     */
    private String logcatLev =MAIN;

    /**
     * 日志目录
     */
    private String PATH = TestLogger.LOG_FILE_PATH;
    /**
     * Name of the file the running capture writes to; compared on every line with a freshly built
     * name to detect a date change.
     */
    String lastFileName;

    /**
     * True means no capture is active, and writeLogcat refuses to start while it is false; it is
     * read and written only through the synchronized isExit and stop_system.
     */
    volatile boolean isExit = true;
    /**
     * The worker thread that owns the current capture. An older reader loop ends once another
     * start has taken over.
     */
    volatile Thread captureThread;
    FileCfg fileCfg = new FileCfg();

    /**
     * 设置日志等级
     * @param logcatLev 如果需要自定义,则可选的静态等级如下: {@value MAIN} {@value EVENTS} {@value RADIO}
     */
    public void setLogcatLev(String logcatLev) {
        this.logcatLev = logcatLev;
    }

    public String getLogcatLev() {
        return this.logcatLev;
    }

    /**
     * 获取日志路径
     * @return 日志路径
     */
    public String getLogcatPath() {
        return PATH;
    }

    /**
     * 设置日志路径
     * @param path 日志路径
     */
    public void setLogcatPath(String path) {
        // A null path throws NullPointerException here; otherwise the directory is stored ending
        // with the separator.
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        this.PATH = path;
    }

    // 获取文件名
    private String getLogcatFileName() {
        String fileName = "";
        String strSuffix = "";
        
        // With PATH "/sdcard/logs/" and level "events" the name is "/sdcard/logs/" plus the
        // current date plus "_event_logcat.txt"; main and any other level get no suffix.
        if (logcatLev.equals(RADIO)) {
            strSuffix = "_radio";
        }
        if (logcatLev.equals(EVENTS)) {
            strSuffix = "_event";
        }

        // The default taken from TestLogger does not end with the separator, so it is added here
        // when missing.
        if (!PATH.endsWith(File.separator)) {
            fileName = PATH + File.separator;
        } else {
            fileName = PATH;
        }

        fileName += SystemLib.getCurrentDate() + strSuffix + "_logcat.txt";

        return fileName;
    }

    // 初始化环境
    private boolean initEnv() {
        Log.i(TAG, "initEnv:" + getLogcatFileName());
        // A false result from mkFile makes writeLogcat return before the capture is claimed.
        return fileCfg.mkFile(getLogcatFileName());
    }

    // 写字符串到text文档中
    private void writeString2File(String logStr, OutputStreamWriter myout) {
        if (null == myout) {
            return;
        }
        try {
            myout.write(logStr);
            // Flushing after every line keeps the file current although the writer stays open for
            // the whole capture.
            myout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 读取字符串
    private String readStringFromReader(BufferedReader in) {
        String out = null;
        try {
            // Blocks until logcat emits a line; null means the stream ended or the read failed,
            // and the loop then sleeps before trying again.
            out = in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return out;
    }

    private OutputStreamWriter getOutputStreamWriter(String fileName) {
        try {
            // Append mode makes a restart on the same day add to the existing file; on failure
            // null is returned and lines are dropped until the next file switch opens a writer.
            return new OutputStreamWriter(new FileOutputStream(fileName, true), "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void closeOutputStreamWriter(OutputStreamWriter out) {
        if (null != out)
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void closeBufferedReader(BufferedReader in) {
        if (null != in)
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    // 将一个进程的数据写到指定的text文档中去
    private void writeProcess2File(Process process) {
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";

        //初始化本次生成的文件名
        OutputStreamWriter myout = getOutputStreamWriter(lastFileName);
        File file = new File(lastFileName);
        // Both exit checks run only between reads, so a stop takes effect after the next line
        // arrives or the stream ends.
        while (!isExit() && Thread.currentThread() == captureThread) {
            //循环读进程中缓存的日志信息
            line = readStringFromReader(in);
            if (null != line) {
                //判断是否需要重生成文件名
                if (!lastFileName.equals(getLogcatFileName()) || !file.exists()) {
                    //切换到新文件
                    closeOutputStreamWriter(myout);
                    // The name is rebuilt here, so after a date change the new file is created,
                    // recorded and opened; a deleted file is recreated under the same name.
                    fileCfg.mkFile(getLogcatFileName());
                    lastFileName = getLogcatFileName();
                    myout = getOutputStreamWriter(lastFileName);
                    file = new File(lastFileName);
                }

                String writeStr = "[" + SystemLib.getCurrentTime() + "] " + line + "\r\n";
                writeString2File(writeStr, myout);
            } else {
                Sleeper.sleep(1);   // 线程挂起
            }
        }

        // Streams are closed and the logcat process destroyed however the loop ended.
        closeOutputStreamWriter(myout);
        closeBufferedReader(in);
        process.destroy();
    }

    private Process excuseLogcatCmd() {

        String cmd = "";
        cmd = "logcat -b " + logcatLev;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return process;
    }

    // 写loghcat文档
    private boolean writeLogcat() {
        // The check, file creation, flag clear and ownership claim run under one lock, so two
        // concurrent starts cannot both pass the isExit test.
        synchronized (this) {
        if (!isExit()) {
            Log.i(TAG, "a app have start logcat.please stop it first");
            return false;
        }

        if (!initEnv()) {
			return false;
		}
        stop_system(false);
        // Taking ownership makes an older reader loop still running after a stop exit at its next
        // check, even though isExit is false again.
        captureThread = Thread.currentThread();
        }
        Log.i(TAG, "start logcat " + logcatLev + ":" + getLogcatFileName());
        lastFileName = getLogcatFileName();
        Process process = excuseLogcatCmd();
		if (process != null) {
			writeProcess2File(process);
		} else {
			synchronized (this) {
				// On launch failure the flag is reset only if this thread still owns the capture,
				// so a newer capture is not stopped.
				if (captureThread == Thread.currentThread()) {
					stop_system(true);
				}
			}
		}

        return true;
    }

    private synchronized boolean isExit() {
        return isExit;
    }

    private synchronized void stop_system(boolean isStop) {
        isExit = isStop;
    }

    /**
     * 开启抓取日志操作
     */
    public void startLogcat() {
    	// Returns at once; writeLogcat's result is discarded by the worker thread.
    	start_system();
    }

    /**
     * 停止抓取日志操作
     */
    public void stopLogcat() {
        Log.i(TAG, "stop logcat " + logcatLev);
        // Only sets the flag; the worker closes the file and destroys the process itself.
        stop_system(true);
    }

    private void start_system() {
        LogcatThread job = new LogcatThread();
        Thread thread = new Thread(job);
        thread.start();
    }

    class LogcatThread implements Runnable {
        @Override
        public void run() {
            writeLogcat();
        }
    }
}
