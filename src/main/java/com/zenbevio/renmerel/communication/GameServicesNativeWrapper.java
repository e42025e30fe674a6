/*
 * Keeps process-wide login and play session state in static fields, all guarded by the class lock.
 * Beginning a session mints a UUID and tells PlaySession. While it is open, events are tracked
 * through Analytics with the session and user ids added, and ending it clears the id.
 */
package com.zenbevio.renmerel.communication;

import com.zenbevio.renmerel.PlaySession;
import com.zenbevio.renmerel.data.Analytics;
import com.zenbevio.renmerel.data.AnalyticsEvents;
import com.zenbevio.renmerel.logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Game services: the login, and play sessions whose events go out through Analytics.
 */
public final class GameServicesNativeWrapper {
    private static String clientId;
    private static String key;
    private static String secret;
    private static String userId;
    private static String accessToken;
    private static int callbackId = -1;
    private static String sessionId = null;

    private GameServicesNativeWrapper() {
    }

    public static synchronized void initialize(String clientId, String key, String secret) {
        GameServicesNativeWrapper.clientId = clientId;
        GameServicesNativeWrapper.key = key;
        GameServicesNativeWrapper.secret = secret;
    }

    public static synchronized void setLogin(String userId, String accessToken, int callbackId) {
        GameServicesNativeWrapper.userId = userId;
        GameServicesNativeWrapper.accessToken = accessToken;
        GameServicesNativeWrapper.callbackId = callbackId;
    }

    // An open session is cancelled before the new one starts.
    public static synchronized void playSessionBegin() {
        if (sessionId != null) {
            sessionId = null;
            PlaySession.sessionCancelled();
        }
        // A fresh random id for each session, passed to the listener and stamped on every event
        // until the session ends or is replaced.
        sessionId = UUID.randomUUID().toString();
        PlaySession.sessionStarted(sessionId);
    }

    public static synchronized void playSessionEnd() {
        if (sessionId == null) {
            Logger.warn("No play session to end");
            return;
        }
        sessionId = null;
        PlaySession.sessionEnded();
    }

    // keys[i] names values[i]; without an open session the event is dropped.
    public static synchronized void playSessionSendEvent2(String[] keys, double[] values, String[] tags) {
        if (sessionId == null) {
            Logger.warn("No play session, event dropped: %s", Arrays.toString(keys));
            return;
        }
        Map<String, Object> props = new HashMap<>();
        // values must hold at least keys.length entries, or this throws
        // ArrayIndexOutOfBoundsException. Duplicate keys keep the last value.
        for (int i = 0; i < keys.length; i++) {
            props.put(keys[i], values[i]);
        }
        // Added after the caller's pairs, so a key named session_id, user_id or tags is
        // overwritten. For example, keys {"score"} with values {12.0} gives score 12.0 plus these
        // three. user_id is null until setLogin runs, and tags must not be null.
        props.put("session_id", sessionId);
        props.put("user_id", userId);
        props.put("tags", Arrays.asList(tags));
        Analytics.getInstance().track(AnalyticsEvents.PLAY_SESSION_EVENT, props);
    }
}
