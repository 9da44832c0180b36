/*
 * Clickable text span that draws its text in a fixed colour with no underline. When tapped inside
 * a TextView, it clears the tap highlight and background, then calls the listener given at
 * construction.
 */
package com.qd.emalls_retail.common.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.qd.emalls_retail.common.listener.AgreeLinkListener;

public class NoLineClickSpan extends ClickableSpan {
    String text;
    private AgreeLinkListener linkListener;

    public NoLineClickSpan(String text, AgreeLinkListener linkListener) {
        super();
        this.text = text;
        this.linkListener = linkListener;
    }

    /**
     * The superclass is not called, so the default link colour and underline never reach the
     * paint; only these two settings apply.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#6a8df3"));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // Taps on views other than a TextView are ignored and the listener is not called.
        if (widget instanceof TextView) {
            ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
            ((TextView) widget).setBackgroundColor(Color.TRANSPARENT);
            linkListener.onPress();
        }
    }
}
