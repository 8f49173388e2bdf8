// Stand-in for the LINE SDK (a sign-in service): not the real library. No LINE account is reachable here, so every login ends cancelled.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;

    public LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }
}
