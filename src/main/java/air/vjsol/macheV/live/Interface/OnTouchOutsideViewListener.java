/*
 * Callback that receives a View and a MotionEvent through onTouchOutside.
 */
package air.vjsol.macheV.live.Interface;

import android.view.MotionEvent;
import android.view.View;

public interface OnTouchOutsideViewListener {
    void onTouchOutside(View view, MotionEvent event);
}
