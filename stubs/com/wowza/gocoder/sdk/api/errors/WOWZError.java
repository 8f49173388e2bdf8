// Stand-in for the Wowza GoCoder SDK's error value: not the real library. A code and a description.
package com.wowza.gocoder.sdk.api.errors;

public class WOWZError {
    private final int errorCode;
    private final String errorDescription;

    public WOWZError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
