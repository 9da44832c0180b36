/*
 * Wraps Thread.sleep. If the thread is interrupted, it prints the stack trace and returns early
 * instead of throwing.
 */
package com.landicorp.sleeper;

/**
 * Sleeper:线程挂起
 */
public class Sleeper {

    /**
     * 挂起当前线程
     * @param ms 毫秒
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
