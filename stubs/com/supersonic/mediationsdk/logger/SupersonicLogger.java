// Stand-in for the mediation SDK's (an ad service) logger type. Levels: 0 verbose, 1 info, 2 warning, 3 error.
package com.supersonic.mediationsdk.logger;

public abstract class SupersonicLogger {
    public enum SupersonicTag { ADAPTER_API, INTERNAL }

    public abstract void log(SupersonicTag tag, String message, int level);
}
