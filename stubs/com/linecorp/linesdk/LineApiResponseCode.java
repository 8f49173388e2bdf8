// Stand-in for the LINE SDK (a sign-in service): not the real library. No LINE account is reachable here, so every login ends cancelled.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL
}
