package air.vjsol.macheV.live.Listener;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Reduces the sensor's degrees to Configuration.ORIENTATION_PORTRAIT (near 0 or 180) or
 * ORIENTATION_LANDSCAPE (near 90 or 270) and calls onSimpleOrientationChanged when that changes.
 * Angles between the two ranges keep the last orientation.
 */
public abstract class MyOrientationChangeListener extends OrientationEventListener {

    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public MyOrientationChangeListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        int simpleOrientation;
        if (orientation >= 330 || orientation <= 30 || (orientation >= 150 && orientation <= 210)) {
            simpleOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if ((orientation >= 60 && orientation <= 120) || (orientation >= 240 && orientation <= 300)) {
            simpleOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        if (simpleOrientation != lastOrientation) {
            lastOrientation = simpleOrientation;
            onSimpleOrientationChanged(simpleOrientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
