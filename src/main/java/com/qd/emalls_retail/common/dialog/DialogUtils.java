/*
 * Shortcuts that build a TextDialog with a message and standard buttons, make it non-cancelable
 * and show it.
 */
package com.qd.emalls_retail.common.dialog;

import android.content.Context;
import android.view.Gravity;


/**
 * @描述: 提示对话框，点击外部不可取消；按钮 0 为确定，1 为取消
 */
public class DialogUtils {

    /**
     * 确定/取消两个按钮都回调 listener
     */
    public static void showTextDialog(Context context, String msg, int gravity, BaseDialog.ButtonClickListener listener) {
        // The same listener serves both buttons; its which argument, 0 for confirm or 1 for
        // cancel, tells them apart.
        TextDialog.createDialog(context).setMessage(msg).setMessageGravity(gravity).setCancelable(false)
                .setPositiveButton(listener).setNegativeButton(listener).show();
    }

    public static void showTextDialog(Context context, String msg, BaseDialog.ButtonClickListener listener) {
        showTextDialog(context, msg, Gravity.CENTER, listener);
    }

    public static void showTextDialog(Context context, String msg, BaseDialog.ButtonClickListener positiveListener,
                                      BaseDialog.ButtonClickListener negativeListener, String positiveText, String negativeText) {
        // Takes custom button texts and separate listeners; a null listener makes that button only
        // close the dialog.
        TextDialog dialog = TextDialog.createDialog(context).setMessage(msg).setMessageGravity(Gravity.CENTER).setCancelable(false);
        dialog.setPositiveButton(positiveText, positiveListener);
        dialog.setNegativeButton(negativeText, negativeListener);
        dialog.show();
    }

    /**
     * 只有确定按钮
     */
    public static void showTextSingleDialog(Context context, String msg, BaseDialog.ButtonClickListener listener) {
        // The dialog is non-cancelable and has one button, so the user can close it only through
        // that button.
        TextDialog.createDialog(context).setMessage(msg).setMessageGravity(Gravity.CENTER).setCancelable(false)
                .setPositiveButton(listener).show();
    }
}
