/*
 * Stand-in for the settings app's log service (package com.cylalix.smartpos.tysettings, action
 * com.cylalix.smartpos.applogservice.LOG_SERVICE). Started with the SDK's intent (tag, key and
 * level extras), it captures the app's log from then on (the log the Robolectric device keeps,
 * org.robolectric.shadows.ShadowLog, reached by reflection) and keeps the archive
 * allLog<start time>.zip under /storage/emulated/0/TYLog in the POS service's file tree. On
 * APP_STOP or APP_CANCEL it writes the captured lines that pass the filter into the archive
 * (entry allLog.txt, one "level/tag: message" line each) and stops.
 */
package com.cylalix.smartpos.applogservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylalix.smartpos.service.PosServiceHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppLogService {

    private static final String LEVELS = "VDIWEA";

    public static void start(Context context, Intent started) {
        final Context app = context.getApplicationContext();
        final int from = logs().size();
        final String tag = started.getStringExtra("tag");
        final String key = started.getStringExtra("key");
        String level = started.getStringExtra("level");
        final int minLevel = level == null || level.isEmpty() ? 2 : LEVELS.indexOf(level.toUpperCase(Locale.ROOT).charAt(0)) + 2;
        final File archive = PosServiceHost.get().file("/storage/emulated/0/TYLog/allLog"
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".zip");
        archive.getParentFile().mkdirs();
        write(archive, "");
        IntentFilter filter = new IntentFilter("com.cylalix.smartpos.applogservice.APP_STOP");
        filter.addAction("com.cylalix.smartpos.applogservice.APP_CANCEL");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                app.unregisterReceiver(this);
                List<?> all = logs();
                StringBuilder text = new StringBuilder();
                try {
                    for (Object item : all.subList(from, all.size())) {
                        int type = item.getClass().getField("type").getInt(item);
                        String t = (String) item.getClass().getField("tag").get(item);
                        String msg = (String) item.getClass().getField("msg").get(item);
                        if ((tag == null || tag.equals(t)) && (key == null || msg.contains(key)) && type >= minLevel) {
                            text.append(LEVELS.charAt(type - 2)).append('/').append(t).append(": ").append(msg).append('\n');
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
                write(archive, text.toString());
            }
        }, filter);
    }

    private static List<?> logs() {
        try {
            return (List<?>) Class.forName("org.robolectric.shadows.ShadowLog").getMethod("getLogs").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Collections.emptyList();
        }
    }

    private static void write(File archive, String text) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("allLog.txt"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
