package com.landicorp.testframe;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 日志显示控件：可滚动的文本框，超过 MAX_LINES 行时清空后继续显示
 */
public class LogView extends TextView {
	static final int MAX_LINES = 100;
	private int lines = 0;

	public LogView(Context context) {
		super(context);
		init();
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * 追加一行日志
	 */
	public void addLog(String log) {
		// Example: after 100 lines, the next call sets the count to 1, clears the view, then
		// appends. Callers must be on the UI thread, which ShowLogHandler ensures.
		if (++lines > MAX_LINES) {
			lines = 1;
			setText("");
		}
		append(log + "\r\n");
	}
}
