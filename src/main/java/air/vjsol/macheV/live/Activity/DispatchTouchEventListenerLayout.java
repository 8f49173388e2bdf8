/*
 * FrameLayout that hands each touch event to an optional listener before normal dispatch, so a
 * host can watch or consume touches aimed at any child.
 */
package air.vjsol.macheV.live.Activity;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class DispatchTouchEventListenerLayout extends FrameLayout {

    /**
     * Null until set; with no listener the layout behaves like a plain FrameLayout.
     */
    private DispatchTouchEventListener mListener;

    public DispatchTouchEventListenerLayout(@NonNull Context context) {
        super(context);
    }

    public DispatchTouchEventListenerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchTouchEventListenerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DispatchTouchEventListenerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface DispatchTouchEventListener {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    public void setDispatchTouchEventListener(DispatchTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(mListener != null) {
            // The short-circuit matters. When the listener returns true, super is skipped and
            // children never receive the event; when it returns false, normal dispatch runs and
            // decides the result.
            return mListener.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }
}
