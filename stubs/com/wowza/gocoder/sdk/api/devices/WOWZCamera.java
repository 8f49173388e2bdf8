// Stand-in for the Wowza GoCoder SDK's camera (a device): not the real library. No image is
// captured; getPlatformDevice() opens the platform camera of its direction, as the SDK's open
// camera has one, and release frees it.
package com.wowza.gocoder.sdk.api.devices;

import android.hardware.Camera;

public class WOWZCamera {
    static final int DIRECTION_BACK = 0;
    static final int DIRECTION_FRONT = 1;

    private final int direction;
    private Camera device;

    WOWZCamera(int direction) {
        this.direction = direction;
    }

    int getDirection() {
        return direction;
    }

    public Camera getPlatformDevice() {
        if (device == null) device = Camera.open(direction);
        return device;
    }

    public boolean isFront() {
        return direction == DIRECTION_FRONT;
    }

    public void stopPreview() {
    }

    public void release() {
        if (device != null) device.release();
        device = null;
    }
}
