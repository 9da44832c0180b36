/*
 * Receives each physical key press as an int key code, once registered through
 * PosTerminal.setKeyboardListener.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos;

/**
 * 物理按键监听
 */
public interface KeyboardListener {

    void onKeyDown(int keyCode);
}
