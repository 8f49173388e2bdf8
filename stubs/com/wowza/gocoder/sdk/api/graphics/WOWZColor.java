// Stand-in for the Wowza GoCoder SDK's colour value: not the real library.
// The camera view stand-in paints it as its background.
package com.wowza.gocoder.sdk.api.graphics;

import android.graphics.Color;

public class WOWZColor {
    public static final WOWZColor GREY = new WOWZColor(Color.GRAY);
    public static final WOWZColor DARKGREY = new WOWZColor(Color.DKGRAY);

    private final int argb;

    private WOWZColor(int argb) {
        this.argb = argb;
    }

    public int toArgb() {
        return argb;
    }
}
