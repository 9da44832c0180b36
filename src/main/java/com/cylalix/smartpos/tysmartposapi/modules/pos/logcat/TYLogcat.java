/*
 * Starts and stops log capture run by a separate settings package, reaching it only through
 * Android intents. startLogcat turns a LogcatFilter into intent extras and starts that package's
 * service. stopLogcat broadcasts a stop or cancel action, pauses briefly, then looks in LOG_PATH
 * for a zip archive and returns its path. The isRemoteLog argument of stopLogcat is a separate
 * parameter; nothing here ties it to the filter's remote flag.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.logcat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

import java.util.List;

/**
 * @Description 日志抓取模块接口
 **/
public class TYLogcat {

    public static final String LOG_SWITCH_ACTION = "com.cylalix.smartpos.applogservice.LOG_SERVICE";
    public static final String APP_STOP_ACTION = "com.cylalix.smartpos.applogservice.APP_STOP";
    public static final String APP_CANCEL_ACTION = "com.cylalix.smartpos.applogservice.APP_CANCEL";
    public static final String PACKAGE_TY_SETTINGS = "com.cylalix.smartpos.tysettings";
    public static final String LOG_PATH = "/storage/emulated/0/TYLog";

    /**
     * 开启抓取标准日志
     *
     * @param context
     * @param filter
     */
    public boolean startLogcat(Context context, LogcatFilter filter) {
        // Returns true when the intent was handed to Android without throwing; that does not
        // report whether capture actually began. Any exception, such as one from a null filter or
        // a refused service start, is printed and turned into false.
        try {
            Intent intent = new Intent();
            // Setting a package makes the service intent explicit, which Android requires for
            // starting services from API 21 on.
            intent.setPackage(PACKAGE_TY_SETTINGS);
            intent.setAction(LOG_SWITCH_ACTION);

            List<LogcatFilter.Condition> conditions = filter.getConditions();
            intent.putExtra("isRemote", filter.isRemote());
            intent.putExtra("timeout", filter.getTimeout());

            // Each condition becomes one extra named after its type. The filter holds at most one
            // condition per type, so no extra is overwritten. Condition implementations not listed
            // here are skipped silently.
            for (LogcatFilter.Condition condition : conditions) {
                if (condition instanceof LogcatFilter.Package) {
                    intent.putExtra("packageName", ((LogcatFilter.Package) condition).getPkgName());
                } else if (condition instanceof LogcatFilter.Tag) {
                    intent.putExtra("tag", ((LogcatFilter.Tag) condition).getTag());
                } else if (condition instanceof LogcatFilter.Key) {
                    intent.putExtra("key", ((LogcatFilter.Key) condition).getKey());
                } else if (condition instanceof LogcatFilter.Level) {
                    intent.putExtra("level", ((LogcatFilter.Level) condition).getLevel());
                } else if (condition instanceof LogcatFilter.Pid) {
                    intent.putExtra("pid", ((LogcatFilter.Pid) condition).getPid());
                }
            }

            // From Android 8.0, background apps may not start ordinary services, so the foreground
            // variant is used there. The platform then requires the started service to call
            // startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 停止抓取标准日志
     *
     * @param context
     * @param terminalDevice
     * @param isRemoteLog
     * @return
     */
    public String stopLogcat(Context context, TerminalApi terminalDevice, boolean isRemoteLog) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_TY_SETTINGS);

        if (isRemoteLog) {
            intent.setAction(APP_STOP_ACTION);
        } else {
            intent.setAction(APP_CANCEL_ACTION);
        }
        // sendBroadcast returns before any receiver has run, hence the pause that follows. Remote
        // capture is ended with the stop action and local capture with the cancel action.
        context.sendBroadcast(intent);

        // wait() needs this object's monitor, otherwise it throws IllegalMonitorStateException.
        // The 100 ms is a fixed pause, not a signal from the receiver. An interrupt is printed,
        // and the lookup goes ahead anyway.
        synchronized (this) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The directory path itself is returned when the query gives null, an empty array or no
        // matching name.
        String retVal = LOG_PATH;
        String[] fileList = terminalDevice.querySystemFile(LOG_PATH);
        if (fileList != null && fileList.length > 0){
            for (String fileName : fileList) {
                // Takes the first match in the order querySystemFile returns. For a name like
                // allLog_1.zip the result is /storage/emulated/0/TYLog/allLog_1.zip.
                if (fileName.startsWith("allLog") && fileName.endsWith(".zip")) {
                    retVal = LOG_PATH + "/"+fileName;
                    break;
                }
            }
        }

        return retVal;
    }
}
