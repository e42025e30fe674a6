// Stand-in for the mediation SDK's (an ad service) logger: writes to the Android log.
package com.supersonic.mediationsdk.logger;

import android.util.Log;

public class SupersonicLoggerManager extends SupersonicLogger {
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR};
    private static final SupersonicLoggerManager sLogger = new SupersonicLoggerManager();

    public static SupersonicLoggerManager getLogger() {
        return sLogger;
    }

    @Override
    public void log(SupersonicTag tag, String message, int level) {
        Log.println(PRIORITIES[level], "Supersonic", tag + " " + message);
    }
}
