/*
 * Stand-in for the terminal's app store (com.cylalix.smartpos.appstore): it offers the APKs a run
 * puts in its catalogue and, once started, answers the SDK's broadcast
 * com.cylalix.action.MANUAL_INSTALL (extra packageName) by installing that package on the
 * terminal through the POS service, when its catalogue has it.
 */
package com.cylalix.smartpos.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.cylalix.smartpos.service.PosServiceHost;

import java.util.HashMap;
import java.util.Map;

public class AppStore {

    private static final Map<String, String> CATALOGUE = new HashMap<>();

    public static synchronized void offer(String packageName, String apkPath) {
        CATALOGUE.put(packageName, apkPath);
    }

    public static void start(Context context) {
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String apk;
                synchronized (AppStore.class) {
                    apk = CATALOGUE.get(intent.getStringExtra("packageName"));
                }
                if (apk != null) {
                    try {
                        PosServiceHost.get().v30Service().appInstall(apk);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new IntentFilter("com.cylalix.action.MANUAL_INSTALL"));
    }
}
