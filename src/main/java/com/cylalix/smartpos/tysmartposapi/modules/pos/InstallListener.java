/*
 * Reports one install or uninstall outcome as a success flag plus a message, for the listener
 * overloads of installApp and uninstallApp.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos;

/**
 * 应用安装/卸载结果监听
 */
public interface InstallListener {

    void onResult(boolean isSuccess, String message);
}
