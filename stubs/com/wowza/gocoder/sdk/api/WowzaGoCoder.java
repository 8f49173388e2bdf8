// Stand-in for the Wowza GoCoder SDK's entry point and licence check: not the real library.
// The app runs without the SDK, so this class plays its part from the app's calls alone.
// LICENCE CHECK (kept in force, no key is made for it): init accepts a licence key only if it has
// the form "GOSK-" followed by five dash-separated groups of four hexadecimal digits [0-9A-F].
// Any other key, including the app's placeholder "GOSK-XXXX-XXXX-XXXX-XXXX-XXXX", is refused:
// init returns null and getLastError() describes the invalid licence key. Until some init call in
// this process has accepted a key, WOWZBroadcast.startBroadcast reports a licence error and never
// reaches running. Camera previews are the device, not the licence, so they run either way.
package com.wowza.gocoder.sdk.api;

import android.content.Context;

import com.wowza.gocoder.sdk.api.errors.WOWZError;

import java.util.regex.Pattern;

public final class WowzaGoCoder {
    private static final Pattern LICENSE_KEY = Pattern.compile("GOSK(-[0-9A-F]{4}){5}");
    private static final int INVALID_LICENSE_KEY = 1;

    private static WowzaGoCoder instance;
    private static WOWZError lastError;

    private WowzaGoCoder() {
    }

    public static synchronized WowzaGoCoder init(Context ctx, String licenseKey) {
        if (licenseKey == null || !LICENSE_KEY.matcher(licenseKey).matches()) {
            lastError = new WOWZError(INVALID_LICENSE_KEY, "Invalid GoCoder SDK license key: " + licenseKey);
            return null;
        }
        lastError = null;
        if (instance == null) instance = new WowzaGoCoder();
        return instance;
    }

    public static synchronized WOWZError getLastError() {
        return lastError;
    }

    /** Whether an init call in this process accepted a licence key (used by the broadcaster stand-in). */
    public static synchronized boolean isLicensed() {
        return instance != null;
    }
}
