package com.zenbevio.renmerel.communication;

/**
 * Knows whether some download is waiting before its next try.
 */
public class BackoffScheduler {
    private static final BackoffScheduler instance = new BackoffScheduler();

    private int waiting = 0;

    public static BackoffScheduler getInstance() {
        return instance;
    }

    public synchronized boolean isBackingOff() {
        return waiting > 0;
    }

    synchronized void begin() {
        waiting++;
    }

    synchronized void end() {
        waiting--;
    }
}
