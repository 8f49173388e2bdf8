// Stand-in for the Repro analytics SDK: not the real library. It records and sends nothing; each call writes one debug Log line.
package io.repro.android;

import android.util.Log;

import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ViewContentProperties;

public final class Repro {
    private static final String TAG = "Repro";

    private Repro() {
    }

    public static void track(String event) {
        Log.d(TAG, "track " + event);
    }

    public static void trackViewContent(String contentId, ViewContentProperties properties) {
        Log.d(TAG, "trackViewContent " + contentId + " " + properties);
    }

    public static void trackSearch(SearchProperties properties) {
        Log.d(TAG, "trackSearch " + properties);
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "setUserID " + userId);
    }

    public static void setStringUserProfile(String key, String value) {
        Log.d(TAG, "setStringUserProfile " + key + "=" + value);
    }

    public static void setIntUserProfile(String key, int value) {
        Log.d(TAG, "setIntUserProfile " + key + "=" + value);
    }

    /**
     * The choice is not kept: after optIn(false) track calls still log, whereas the SDK stops
     * tracking an opted-out user.
     */
    public static void optIn(boolean optedIn) {
        Log.d(TAG, "optIn " + optedIn);
    }
}
