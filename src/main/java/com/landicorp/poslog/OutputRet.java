/*
 * Writes per-case test results as text lines to a file named after the case in the test log
 * directory. writeOutputResult optionally deletes the previous file and calls mkFile. It then
 * appends one line per outer map entry, each holding that entry's key/value pairs.
 */
package com.landicorp.poslog;

import com.landicorp.file.FileCfg;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用例结果输出工具类
 *
 */
public class OutputRet {

    /**
     * 每行格式: $name$key:value ^!^ key:value ^!^ \r\n
     */
    private final static String TAG = "landi_tag_andcomlib_" + "OutputRet";

    static FileCfg fileCfg = new FileCfg();

    public final static String RESULT_SPLIT = " ^!^ ";

    /**
     * 写用例测试结果信息
     *
     * @param caseName         用例名
     * @param infos            包含结果信息的map
     * @param isContinueWriter 日志是否累加输出 true:累加;false:清空原日志之后输出
     * @return true:成功;false:失败
     */
    public static boolean writeOutputResult(String caseName, LinkedHashMap<String, LinkedHashMap<String, String>> infos, boolean isContinueWriter) {

        // An empty map still creates or clears the file but returns false, since no write happens.
        if (infos == null) {
            return false;
        }

        // 获取该用例的日志文件名
        String fileName = getTestFileName(caseName);

        // 只有 在 infos 不为空的时候 才会新建一个用例日志文件
        createOutputResultFile(fileName, !isContinueWriter);

        boolean ret = false;

        String caseInfo;

        for (Map.Entry<String, LinkedHashMap<String, String>> entry : infos.entrySet()) {
            String key = entry.getKey() + "";
            Log.i(TAG, "name:" + key);
            // Outer key "t1" with {"a":"1","b":"2"} gives "$t1$a:1 ^!^ b:2 ^!^ \r\n"; the
            // separator also follows the last pair, and a null key becomes "null".
            caseInfo = "$" + key + "$";

            for (Map.Entry<String, String> entry1 : entry.getValue().entrySet()) {
                caseInfo += entry1.getKey();
                caseInfo += ":";
                caseInfo += entry1.getValue();
                caseInfo += RESULT_SPLIT;

                Log.i(TAG, "key:" + entry1.getKey() + ";value:" + entry1.getValue());
            }

            caseInfo += "\r\n"; // 换行

            Log.i(TAG, "caseInfo:" + caseInfo);
            // ret keeps only the last write's result, so an earlier failed line is not reported.
            ret = fileCfg.writeFile(fileName, caseInfo, true);
        }

        return ret;
    }

    private static boolean createOutputResultFile(String fileName, boolean overlap) {
        // 如果文件存在且需要覆盖，则清空历史数据
        if (fileCfg.isExists(fileName) && overlap) {
            fileCfg.rmFile(fileName);
        }

        return fileCfg.mkFile(fileName);
    }

    private static String getTestFileName(String caseName) {

        // For case "wifi" the name ends with the separator and "case_wifi_result_log.txt"; a null
        // caseName yields "case_null_result_log.txt".
        return LoggerConfig.getTestLogPath() + File.separator + "case_" + caseName + "_result_log.txt";

    }
}
