// Stand-in for the Wowza GoCoder SDK's broadcast status callback: not the real library.
package com.wowza.gocoder.sdk.api.status;

public interface WOWZStatusCallback {
    void onWZStatus(WOWZStatus status);

    void onWZError(WOWZStatus status);
}
