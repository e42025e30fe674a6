/*
 * Holds one process-wide event listener and forwards play session start, end and cancel to it.
 * Every method locks the class, so registering and dispatching never interleave, and the listener
 * runs with that lock held.
 */
package com.zenbevio.renmerel;

/**
 * Tells the registered listener when a game services play session starts, ends or is cancelled.
 */
public final class PlaySession {

    public interface PlaySessionEventListener {
        void onStartSession(String id);

        void onEndSession();

        void onCancelSession();
    }

    private static PlaySessionEventListener listener = null;

    private PlaySession() {
    }

    /**
     * Replaces any earlier listener; passing null stops all delivery, since each dispatch method
     * skips a null listener.
     */
    public static synchronized void setSessionCallbacks(PlaySessionEventListener listener) {
        PlaySession.listener = listener;
    }

    public static synchronized void sessionStarted(String id) {
        if (listener != null) {
            listener.onStartSession(id);
        }
    }

    public static synchronized void sessionEnded() {
        if (listener != null) {
            listener.onEndSession();
        }
    }

    public static synchronized void sessionCancelled() {
        if (listener != null) {
            listener.onCancelSession();
        }
    }
}
