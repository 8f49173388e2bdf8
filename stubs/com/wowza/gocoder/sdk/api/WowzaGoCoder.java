// Stand-in for the Wowza GoCoder SDK's entry point and licence check: not the real library.
// The app runs without the SDK, so this class plays its part from the app's calls alone.
// LICENCE CHECK (kept in force, no key is made for it): the stand-in cannot tell a real licence key
// from a made-up one, so init refuses every key, of any form: it returns null and getLastError()
// says the licence key is invalid. WOWZBroadcast.startBroadcast therefore always reports a licence
// error and never reaches running. Camera previews are the device, not the licence, so they run.
package com.wowza.gocoder.sdk.api;

import android.content.Context;

import com.wowza.gocoder.sdk.api.errors.WOWZError;

public final class WowzaGoCoder {
    private static final int INVALID_LICENSE_KEY = 1;

    private static WOWZError lastError;

    private WowzaGoCoder() {
    }

    public static synchronized WowzaGoCoder init(Context ctx, String licenseKey) {
        lastError = new WOWZError(INVALID_LICENSE_KEY, "Invalid GoCoder SDK license key: " + licenseKey);
        return null;
    }

    public static synchronized WOWZError getLastError() {
        return lastError;
    }

    /** Whether a licence key was accepted (used by the broadcaster stand-in): never, see above. */
    public static synchronized boolean isLicensed() {
        return false;
    }
}
