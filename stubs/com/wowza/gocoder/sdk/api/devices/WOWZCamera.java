// Stand-in for the Wowza GoCoder SDK's camera (a device): not the real library. There is no
// camera hardware behind it, so getPlatformDevice() returns null; stopPreview and release have
// nothing to free.
package com.wowza.gocoder.sdk.api.devices;

import android.hardware.Camera;

public class WOWZCamera {
    static final int DIRECTION_BACK = 0;
    static final int DIRECTION_FRONT = 1;

    private final int direction;

    WOWZCamera(int direction) {
        this.direction = direction;
    }

    int getDirection() {
        return direction;
    }

    public Camera getPlatformDevice() {
        return null;
    }

    public boolean isFront() {
        return direction == DIRECTION_FRONT;
    }

    public void stopPreview() {
    }

    public void release() {
    }
}
