// Stand-in for the Wowza GoCoder SDK's logger: not the real library. Writes to the Android log.
package com.wowza.gocoder.sdk.api.logging;

import android.util.Log;

public class WOWZLog {
    private WOWZLog() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
