/*
 * Returns TestLogger's log directory constant, so readers of the logs and the writer share one
 * path.
 */
package com.landicorp.poslog;

/**
 * LoggerConfig:测试日志的配置
 */
public class LoggerConfig {

    /**
     * 测试日志目录，与 TestLogger 写日志的目录相同
     */
    public static String getTestLogPath() {
        return TestLogger.LOG_FILE_PATH;
    }
}
