/*
 * Base for Context-bound helpers that show toasts and must handle a device service crash. Normal
 * and error messages look the same, both using duration 0, the short length.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.content.Context;
import android.widget.Toast;

public abstract class AbstractSample {
    protected Context context;

    public AbstractSample(Context context) {
        this.context = context;
    }

    protected void showNormalMessage(String msg) {
        Toast.makeText(this.context, msg, 0).show();
    }

    protected void showErrorMessage(String msg) {
        Toast.makeText(this.context, msg, 0).show();
    }

    protected abstract void onDeviceServiceCrash();

    public Context getContext() {
        return this.context;
    }
}
