// Stand-in for the Wowza GoCoder SDK's size value (a device stand-in): not the real library.
// The app only receives it in the preview-started callback.
package com.wowza.gocoder.sdk.api.geometry;

public class WOWZSize {
    private final int width;
    private final int height;

    public WOWZSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
