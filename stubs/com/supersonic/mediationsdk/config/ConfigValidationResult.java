// Stand-in for the mediation SDK's (an ad service) result of a configuration check.
package com.supersonic.mediationsdk.config;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ConfigValidationResult {
    private SupersonicError mError;

    public boolean isValid() {
        return mError == null;
    }

    public void setInvalid(SupersonicError error) {
        mError = error;
    }

    public SupersonicError getSupersonicError() {
        return mError;
    }
}
