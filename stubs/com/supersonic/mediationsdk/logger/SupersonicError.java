// Stand-in for the mediation SDK's (an ad service) error: a code and a message.
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
    public static final int ERROR_CODE_INVALID_KEY_VALUE = 1;
    public static final int ERROR_CODE_LOAD_FAILED = 2;
    public static final int ERROR_CODE_LOAD_TIMEOUT = 3;

    private final int mErrorCode;
    private final String mErrorMessage;

    public SupersonicError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return mErrorCode + ": " + mErrorMessage;
    }
}
