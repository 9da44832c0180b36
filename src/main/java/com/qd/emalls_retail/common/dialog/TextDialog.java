/*
 * A BaseDialog whose content is a single 16 sp text view. Its fluent setters let the message,
 * gravity, cancelability and buttons with default labels chain in one expression.
 */
package com.qd.emalls_retail.common.dialog;

import android.content.Context;
import android.widget.TextView;

import com.qd.emalls_retail.R;

/**
 * @描述: 文字提示对话框，按钮监听为null时点击只关闭
 */
public class TextDialog extends BaseDialog {

    private final TextView messageView;

    public TextDialog(Context context) {
        super(context);
        messageView = new TextView(context);
        messageView.setId(android.R.id.message);
        messageView.setTextSize(16);
        addContentView(messageView, null);
    }

    public static TextDialog createDialog(Context context) {
        return new TextDialog(context);
    }

    public TextDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * Package-private; DialogUtils reaches it from the same package.
     */
    TextDialog setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
        return this;
    }

    @Override
    public TextDialog setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public TextDialog setPositiveButton(ButtonClickListener listener) {
        // Uses the string resource sure as the label; the cancel setter below uses cancel.
        setPositiveButton(context.getString(R.string.sure), listener);
        return this;
    }

    public TextDialog setNegativeButton(ButtonClickListener listener) {
        setNegativeButton(context.getString(R.string.cancel), listener);
        return this;
    }
}
