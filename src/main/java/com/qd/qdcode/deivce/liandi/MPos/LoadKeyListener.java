/*
 * Callback whose single method reports, as a boolean, whether an operation succeeded.
 */
package com.qd.qdcode.deivce.liandi.MPos;

public interface LoadKeyListener {
    void onResult(boolean isSuccess);
}
