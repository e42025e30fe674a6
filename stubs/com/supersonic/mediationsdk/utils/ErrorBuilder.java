// Stand-in for the mediation SDK's (an ad service) error builder.
package com.supersonic.mediationsdk.utils;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ErrorBuilder {
    public static SupersonicError buildInvalidKeyValueError(String key, String providerName, String reason) {
        return new SupersonicError(SupersonicError.ERROR_CODE_INVALID_KEY_VALUE,
                providerName + ": invalid value for " + key + (reason == null ? "" : " (" + reason + ")"));
    }

    public static SupersonicError buildLoadFailedError(String adUnit) {
        return new SupersonicError(SupersonicError.ERROR_CODE_LOAD_FAILED, adUnit + " load failed");
    }

    public static SupersonicError buildLoadTimeoutError(String adUnit) {
        return new SupersonicError(SupersonicError.ERROR_CODE_LOAD_TIMEOUT, adUnit + " load timed out");
    }
}
