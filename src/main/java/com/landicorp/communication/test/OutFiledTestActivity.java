/*
 * Runs a field test of mobile data and TCP traffic on the device and reports counts and timings.
 * Each round reads SIM and cell info, turns mobile data on and waits for the connected state, runs
 * five TCP sessions of up to five one-byte send/receive exchanges each, then turns data off and
 * waits for the disconnected state. Every step updates shared counter and timing fields, which
 * result() turns into ratios, percentages and max/min/average tables. init() must run before
 * test(), because it creates the Mobile and Tcp helpers that every step uses and zeroes the
 * counters.
 */
package com.landicorp.communication.test;

import com.landicorp.communication.Mobile;
import com.landicorp.communication.Tcp;
import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.testframe.LandiTestView;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class OutFiledTestActivity extends LandiTestView {

    //
    // TCP
    //
    final int COMM_LENGTH = 1;

    /**
     * Used for both the model entry and the serial-number entry in result().
     */
    String posId = "P990";
    String caseName = "OutFieldTest";
    /**
     * 执行次数
     */
    int excuseTime = 5;

    /**
     * 端口号
     */
    int port = Integer.getInteger("landicorp.tcp.port", 5000);

    /**
     * 服务器地址
     */
    String ip = System.getProperty("landicorp.tcp.host", "203.0.113.10");

    /**
     * 测试地点
     */
    String testFieldName = "TestSite";

    /**
     * 呼叫成功次数
     */
    int openSuccessTime = 0;
    /**
     * 呼叫失败次数
     */
    int openErrorTime = 0;
    /**
     * 挂断成功次数
     */
    int closeSuccessTime = 0;
    /**
     * 挂断失败次数
     */
    int closeErrorTime = 0;
    /**
     * 呼叫总共花费时间
     */
    long openSumTimes = 0;
    /**
     * 呼叫最大时长
     */
    long openMaxTimes = 0;
    /**
     * 呼叫最小时长
     */
    long openMinTimes = 0;
    /**
     * 呼叫平均时长
     */
    long openAveTimes = 0;
    /**
     * 挂断总共花费时间
     */
    long closeSumTimes = 0;
    /**
     * 挂断最大时长
     */
    long closeMaxTimes = 0;
    /**
     * 挂断最小时长
     */
    long closeMinTimes = 0;
    /**
     * 挂断平均时长
     */
    long closeAveTime = 0;
    /**
     * TcpConnect次数
     */
    int tcpConnectSuccessTime = 0;
    /**
     * Tcpconnect错误次数
     */
    int tcpConnectErrorTime = 0;
    /**
     * Tcpconnect花费时长
     */
    long tcpConnectSumTimes = 0;
    /**
     * Tcpconnect最大时长
     */
    long tcpConnectMaxTimes = 0;
    /**
     * Tcpconnect最小时长
     */
    long tcpConnectMinTimes = 0;
    /**
     * Tcpconnect平均时长
     */
    long tcpConnectAveTimes = 0;
    /**
     * Tcpsend发送成功次数
     */
    int tcpSendSuccessTime = 0;
    /**
     * Tcpsend发送失败次数
     */
    int tcpSendErrorTime = 0;

    /**
     * Tcpreceive接收成功次数
     */
    int tcpRecvSuccessTime = 0;
    /**
     * Tcpreceive接收失败次数
     */
    int tcpRecvErrorTime = 0;

    /**
     * TcpClose成功次数
     */
    int tcpCloseSuccessTime = 0;
    /**
     * TcpClose失败次数
     */
    int tcpCloseErrorTime = 0;
    /**
     * Set only by test(); if result() runs first, both are 0, so the dates show the epoch in the
     * local time zone and the total time is "0min0s".
     */
    long testBeginTime = 0;
    long testEndTime = 0;
    Mobile mobile;
    Tcp tcp;
    /**
     * Refreshed by getOutFiledInfo() at the start of every round and after every failed TCP
     * session; result() reports only the last iccid read.
     */
    String iccid;
    int lac;
    int cellid;
    String networkOperator;

    @Override
    public String getCaseName() {
        return caseName;
    }

    @Override
    public void init() {
        mobile = new Mobile(this);
        tcp = new Tcp();
        // Zeroes every counter, sum, max and min, so a reused instance does not carry numbers over
        // from an earlier run.
        initCount();
    }

    @Override
    public void test() {
        testBeginTime = System.currentTimeMillis();
        // Runs excuseTime rounds, 5 by default; the time spent in all rounds falls between the two
        // timestamps.
        outFiledTest(excuseTime);
        testEndTime = System.currentTimeMillis();
    }

    @Override
    public void destory() {

    }

    /**
     * LinkedHashMap keeps insertion order, so sections and entries are shown as Information,
     * Result, then the call, hang-up and connect timing tables.
     */
    @Override
    public LinkedHashMap<String, LinkedHashMap<String, String>> result() {
        LinkedHashMap<String, LinkedHashMap<String, String>> resultMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();

        //测试信息
        LinkedHashMap<String, String> resultInfoMap = new LinkedHashMap<String, String>();
        resultInfoMap.put("测试地点", testFieldName);
        resultInfoMap.put("SIM卡CCID", iccid);
        resultInfoMap.put("测试机型", posId);
        resultInfoMap.put("机器序列号", posId);
        resultInfoMap.put("测试开始时间", "" + getDateTime(testBeginTime));
        resultInfoMap.put("测试完成时间", "" + getDateTime(testEndTime));
        // Integer minutes and leftover seconds, for example 125,400 ms gives 125 s and "2min5s".
        resultInfoMap.put("测试总用时", (((testEndTime - testBeginTime) / 1000) / 60) + "min"
                + (((testEndTime - testBeginTime) / 1000) % 60) + "s");
        resultMap.put("Information", resultInfoMap);

        //Result
        LinkedHashMap<String, String> resultCntMap = new LinkedHashMap<String, String>();
        // Shows total call attempts over the same total, and the rate beside it is the fixed text
        // "100%", so neither depends on success or failure.
        resultCntMap.put("基站信息", (openSuccessTime + openErrorTime) + "/" + (openSuccessTime + openErrorTime));
        resultCntMap.put("成功率", "100%");

        resultCntMap.put("呼叫", openSuccessTime + "/" + (openErrorTime + openSuccessTime));
        // Float percentage, for example 4 successes out of 5 attempts gives "80.0%"; with zero
        // attempts the ternary yields 0.0 instead of dividing by zero.
        resultCntMap.put("call成功率", "" + (openErrorTime + openSuccessTime == 0 ? 0.0f : openSuccessTime * 100.0f
                / (openErrorTime + openSuccessTime))
                + "%");

        resultCntMap.put("TCP连接", tcpConnectSuccessTime + "/" + (tcpConnectErrorTime + tcpConnectSuccessTime));
        resultCntMap.put("conn成功率", "" + (tcpConnectErrorTime + tcpConnectSuccessTime == 0 ? 0.0f : tcpConnectSuccessTime
                * 100.0f / (tcpConnectErrorTime + tcpConnectSuccessTime))
                + "%");

        resultCntMap.put("发送", tcpSendSuccessTime + "/" + (tcpSendErrorTime + tcpSendSuccessTime));
        resultCntMap.put("send成功率", ""
                + (tcpSendErrorTime + tcpSendSuccessTime == 0 ? 0.0f
                : tcpSendSuccessTime * 100.0f / (tcpSendErrorTime + tcpSendSuccessTime)) + "%");

        resultCntMap.put("接收", tcpRecvSuccessTime + "/" + (tcpRecvSuccessTime + tcpRecvErrorTime));
        resultCntMap.put("rcv成功率", "" + (tcpRecvSuccessTime + tcpRecvErrorTime == 0 ? 0.0f : tcpRecvSuccessTime * 100.0f
                / (tcpRecvSuccessTime + tcpRecvErrorTime))
                + "%");

        resultCntMap.put("CloseTcp", tcpCloseSuccessTime + "/" + (tcpCloseErrorTime + tcpCloseSuccessTime));
        resultCntMap.put("CloseTcp成功率", ""
                + (tcpCloseErrorTime + tcpCloseSuccessTime == 0 ? 0.0f
                : tcpCloseSuccessTime * 100.0f / (tcpCloseErrorTime + tcpCloseSuccessTime)) + "%");

        resultCntMap.put("挂断", closeSuccessTime + "/" + (closeSuccessTime + closeErrorTime));
        resultCntMap.put("off成功率", "" + (closeSuccessTime + closeErrorTime == 0 ? 0.0f : closeSuccessTime * 100.0f
                / (closeSuccessTime + closeErrorTime))
                + "%");

        resultMap.put("Result", resultCntMap);

        LinkedHashMap<String, String> timeMap = new LinkedHashMap<String, String>();
        // MAX and MIN stay 0 when there was no successful call; AVE divides the summed time by the
        // success count with integer division, for example 1003 ms over 3 gives 334.
        timeMap.put("MAX", "" + openMaxTimes);
        timeMap.put("MIN", "" + openMinTimes);
        timeMap.put("AVE", "" + (openSuccessTime == 0 ? 0 : openSumTimes / openSuccessTime));
        resultMap.put("呼叫时间(ms)", timeMap);

        timeMap = new LinkedHashMap<String, String>();
        timeMap.put("MAX", "" + closeMaxTimes);
        timeMap.put("MIN", "" + closeMinTimes);
        timeMap.put("AVE", "" + (closeSuccessTime == 0 ? 0 : closeSumTimes / closeSuccessTime));
        resultMap.put("挂断时间(ms)", timeMap);

        timeMap = new LinkedHashMap<String, String>();
        timeMap.put("MAX", "" + tcpConnectMaxTimes);
        timeMap.put("MIN", "" + tcpConnectMinTimes);
        timeMap.put("AVE", "" + (tcpConnectSuccessTime == 0 ? 0 : tcpConnectSumTimes / tcpConnectSuccessTime));
        resultMap.put("连接时间(ms)", timeMap);

        return resultMap;
    }

    /**
     * Builds a new formatter per call and formats in the default time zone with millisecond
     * precision.
     */
    public static String getDateTime(long miliSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return f.format(new Date(miliSeconds));
    }

    private void initCount() {
        openSuccessTime = 0;
        openErrorTime = 0;
        closeSuccessTime = 0;
        closeErrorTime = 0;
        openMaxTimes = 0;
        openMinTimes = 0;
        openAveTimes = 0;
        closeMaxTimes = 0;
        closeMinTimes = 0;
        closeAveTime = 0;
        tcpConnectSuccessTime = 0;
        tcpConnectErrorTime = 0;
        tcpConnectMaxTimes = 0;
        tcpConnectMinTimes = 0;
        tcpConnectAveTimes = 0;
        tcpSendSuccessTime = 0;
        tcpSendErrorTime = 0;
        tcpRecvSuccessTime = 0;
        tcpRecvErrorTime = 0;
        openSumTimes = 0;
        closeSumTimes = 0;
        tcpConnectSumTimes = 0;
        tcpCloseSuccessTime = 0;
        tcpCloseErrorTime = 0;
    }

    private void getOutFiledInfo() {
        iccid = mobile.getSimSerialNumber();
        lac = mobile.getLac();
        cellid = mobile.getCid();
        networkOperator = mobile.getNetworkOperator();
        // When networkOperator is null or shorter than 5 characters, it is shown as read instead
        // of being split.
        if (networkOperator == null || networkOperator.length() < 5) {
            showMessage(networkOperator + ", " + lac + ", " + cellid, true);
        } else {
            // Splits the first three characters from the next two, for example "12345" gives "123,
            // 45"; anything after the fifth character is not shown.
            showMessage(networkOperator.substring(0, 3) + ", " + networkOperator.substring(3, 5) + ", " + lac + ", " + cellid,
                    true);
        }
    }

    private void outFiledTest(int time) {
        int i = 0;
        // i is increased before the message, so rounds are numbered 1 to time; a time of 0 or less
        // runs no round.
        while (i < time) {
            i++;
            showMessage("执行次数" + time + "#" + i, true);
            outFiledTestDo();
        }
    }

    private void outFiledTestDo() {
        getOutFiledInfo();
        // Closing runs even when opening failed, so each round makes exactly one disable attempt
        // and adds one close success or failure.
        if (openMobileData()) {
            tcpComm();
        }
        closeMobileData();
    }

    /**
     * 数据连接
     *
     * @return
     */
    private boolean openMobileData() {
        showMessage("openMobileData...", true);
        boolean rz = true;
        long timeLast = 0;
        long beginTime = System.currentTimeMillis();
        // When enabling is refused there is no wait; the attempt counts as a failure, and its
        // elapsed time is only logged, not added to the statistics.
        if (!mobile.setMobileDataEnabled(true)) {
            rz = false;
        } else {
            // Waits up to 30 s for state 2, which the helper's doc names as connected; the
            // measured time covers the enable call plus this polling.
            rz = blockCheckLinkState(2, 30 * 1000);
        }
        long endTime = System.currentTimeMillis();
        timeLast = endTime - beginTime;
        if (rz) {
            openSuccessTime++;
            openSumTimes = openSumTimes + timeLast;
            if (timeLast > openMaxTimes) {
                openMaxTimes = timeLast;
            }
            // A min of 0 means "no sample yet", so samples of 0 ms and then 400 ms leave min at
            // 400 ms, since the 0 is overwritten by the next sample.
            if (timeLast < openMinTimes || openMinTimes == 0) {
                openMinTimes = timeLast;
            }
        } else {
            openErrorTime++;
        }
        showMessage("openMobileData:" + rz + ".cost time:" + timeLast, true);
        return rz;
    }

    /**
     * 挂断
     *
     * @return
     */
    private boolean closeMobileData() {
        showMessage("closeMobileData...", true);
        boolean rz = true;
        long timeLast = 0;
        long beginTime = System.currentTimeMillis();
        if (!mobile.setMobileDataEnabled(false)) {
            rz = false;
        } else {
            // Waits up to 30 s for state 0, the disconnected state; success and failure are
            // counted just as in openMobileData().
            rz = blockCheckLinkState(0, 30 * 1000);
        }
        long endTime = System.currentTimeMillis();
        timeLast = endTime - beginTime;
        if (rz) {
            closeSuccessTime++;
            closeSumTimes = closeSumTimes + timeLast;
            if (timeLast > closeMaxTimes) {
                closeMaxTimes = timeLast;
            }
            if (timeLast < closeMinTimes || closeMinTimes == 0) {
                closeMinTimes = timeLast;
            }
        } else {
            closeErrorTime++;
        }
        showMessage("closeMobileData:" + rz + "; cost time:" + timeLast, true);

        return rz;
    }

    /**
     * check connection/ disconnecting share the code. 2 means connected, 0 means
     * disconnected.
     *
     * @param status
     * @return
     */
    private boolean blockCheckLinkState(int status, int timeout) {
        long beginTime = System.currentTimeMillis();
        // Polls every 100 ms and returns on the first match, so a 30,000 ms timeout means about
        // 300 polls, and the real wait can run past the timeout by up to one sleep.
        while (System.currentTimeMillis() - beginTime < timeout) {
            if (mobile.getMobileDataState() == status) {
                return true;
            }
            Sleeper.sleep(100);
        }
        // Reached only when the state never matched before the timeout.
        showMessage("等待连接||断开超时", true);
        return false;
    }

    /**
     * Tcp 通讯,执行5次
     *
     * @return
     */
    private boolean tcpComm() {

        // Runs five sessions whatever their results and always returns true; after a failed
        // session, cell info is read again so the log shows the cell in use at the failure.
        for (int i = 0; i < 5; i++) {
            showMessage("第 " + (i + 1) + " 数据连接通讯...", true);
            boolean rz = true;
            if (tcpCommDo()) {
            } else {
                rz = false;
                getOutFiledInfo();
            }

            showMessage("数据连接通讯 " + (rz ? "成功" : "失败"), true);
        }
        return true;
    }

    /**
     * TCP连接
     *
     * @return
     */
    private boolean tcpCommDo() {
        boolean rz = true;
        Socket socket = null;
        long timeLast = 0;

        long beginTime = System.currentTimeMillis();
        // A null socket means the connect failed within the 20 s limit; connect time is added to
        // the statistics only when a socket is returned.
        socket = tcp.connectSocket(ip, port, 20 * 1000);
        long endTime = System.currentTimeMillis();
        timeLast = endTime - beginTime;
        if (socket != null) {
            tcpConnectSuccessTime++;
            tcpConnectSumTimes = tcpConnectSumTimes + timeLast;
            if (timeLast > tcpConnectMaxTimes) {
                tcpConnectMaxTimes = timeLast;
            }
            if (timeLast < tcpConnectMinTimes || tcpConnectMinTimes == 0) {
                tcpConnectMinTimes = timeLast;
            }
            // dataComm() stops at the first failed exchange, so one bad exchange fails the whole
            // session.
            if (!dataComm(socket)) {
                rz = false;
            }
        } else {
            tcpConnectErrorTime++;
            rz = false;
        }

        // Close is called whether or not connect returned a socket, so every session adds one
        // close success or failure; a failed close also marks the session failed.
        if (tcp.closeSocket(socket)) {
            tcpCloseSuccessTime++;
        } else {
            tcpCloseErrorTime++;
            rz = false;
        }

        return rz;
    }

    /**
     * data communication for 5 times.
     *
     * @param socket
     * @return
     */
    private boolean dataComm(Socket socket) {
        // Up to five exchanges on one socket; for example, a failure on the third leaves two full
        // successes counted and skips the last two.
        for (int j = 0; j < 5; j++) {
            boolean rz = dataCommDo(socket);
            if (!rz) {
                return false;
            }
        }
        return true;
    }

    private boolean dataCommDo(Socket socket) {
        boolean rz = true;
        byte[] retBuf = new byte[COMM_LENGTH];
        // A send failure returns at once, so no receive is tried and the receive counters are not
        // touched for that exchange.
        if (tcp.sendMsg(socket, FileCfg.createBuf(1, COMM_LENGTH))) {
            tcpSendSuccessTime++;
        } else {
            tcpSendErrorTime++;
            return false;
        }

        // default timeout:20 seconds
        if (tcp.receiveMsg(socket, retBuf, COMM_LENGTH, 20 * 1000) == COMM_LENGTH) {
            tcpRecvSuccessTime++;
        } else {
            tcpRecvErrorTime++;
            rz = false;
        }

        return rz;
    }
}
