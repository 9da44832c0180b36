/*
 * Stand-in for the terminal's PIN-pad app (com.cylalix.tysecuritypin), started by the SDK with the
 * action com.cylalix.tysecuritypin.SecurityKeyBoardService and the "config" bundle. A run plays
 * the cardholder: the PIN typed is checked against the configured lengths, turned into a PIN
 * block by the secure element (PIN key of the configured index, or of the current key group) and
 * broadcast as com.cylalix.tysecuritypin.keyboard.result, as the app does. Once started, the
 * entry also closes on the SDK's cancel broadcast (com.cylalix.tysecuritypin.cancel), answered
 * with type 24.
 */
package com.cylalix.tysecuritypin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cylalix.smartpos.service.PosServiceHost;

public class SecurityKeyBoardService {

    public static final String ACTION = "com.cylalix.tysecuritypin.SecurityKeyBoardService";
    public static final String RESULT = "com.cylalix.tysecuritypin.keyboard.result";
    private static final int CONFIRM_WITH_PIN = -1;
    private static final int CONFIRM_WITHOUT_PIN = 20;
    private static final int CANCEL = 21;
    private static final int TIME_OUT = 22;
    private static final int CANCEL_BROADCAST = 24;
    private static BroadcastReceiver cancelReceiver;

    /**
     * The system starts the PIN pad for the SDK's intent: the entry runs until a PIN, a key or the
     * SDK's cancel broadcast ends it
     */
    public static synchronized void start(Context context) {
        final Context app = context.getApplicationContext();
        stop(app);
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stop(app);
                app.sendBroadcast(new Intent(RESULT).putExtra("type", CANCEL_BROADCAST));
            }
        };
        app.registerReceiver(cancelReceiver, new IntentFilter("com.cylalix.tysecuritypin.cancel"));
    }

    private static synchronized void stop(Context context) {
        if (cancelReceiver != null) {
            context.getApplicationContext().unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }

    /**
     * The cardholder types the PIN and confirms; an empty PIN confirms without PIN
     *
     * @param started the intent that started the PIN pad
     * @return false when the PIN pad refuses the PIN (length outside the configured range)
     */
    public static boolean enterPin(Context context, Intent started, String pin) {
        Bundle config = started.getBundleExtra("config");
        if (config == null) {
            config = started.getExtras();
        }
        if (pin.isEmpty()) {
            stop(context);
            context.sendBroadcast(new Intent(RESULT).putExtra("type", CONFIRM_WITHOUT_PIN));
            return true;
        }
        if (pin.length() < config.getInt("minLen", 4) || pin.length() > config.getInt("maxLen", 12) || !pin.matches("\\d+")) {
            return false;
        }
        stop(context);
        String block = PosServiceHost.get().secureElement().pinBlock(config.getInt("keyIndex", -1), pin, config.getString("cardNum"));
        context.sendBroadcast(new Intent(RESULT).putExtra("type", CONFIRM_WITH_PIN).putExtra("pinblock", block));
        return true;
    }

    public static void cancel(Context context) {
        stop(context);
        context.sendBroadcast(new Intent(RESULT).putExtra("type", CANCEL));
    }

    public static void timeOut(Context context) {
        stop(context);
        context.sendBroadcast(new Intent(RESULT).putExtra("type", TIME_OUT));
    }
}
