/*
 * Blocking pause used between retries, counted in BackoffScheduler while it lasts.
 */
package com.zenbevio.renmerel.communication;

/**
 * Waits between download retries; the BackoffScheduler reports backing off meanwhile.
 */
public class Sleeper {
    private static final Sleeper instance = new Sleeper();

    public static Sleeper getInstance() {
        return instance;
    }

    public void sleep(long ms) {
        BackoffScheduler.getInstance().begin();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see the wake-up; the finally block
            // still lowers the count.
            Thread.currentThread().interrupt();
        } finally {
            BackoffScheduler.getInstance().end();
        }
    }
}
