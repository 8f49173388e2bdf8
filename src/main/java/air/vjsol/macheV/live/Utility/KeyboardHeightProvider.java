/*
 * Keeps a zero-width, full-height popup on the activity's window and listens to that popup's
 * layouts. On each layout it compares the screen height with the bottom of the popup's visible
 * frame, and it sends the difference to the observer only when that difference has changed. start
 * needs a window token, and close undoes what start set up.
 */
package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.Interface.KeyboardHeightObserver;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard with an invisible, zero-width popup that the keyboard resizes. The
 * observer gets the height in pixels (0 when closed, the navigation bar not included) and the
 * orientation whenever the height changes.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity activity;
    private final View popupView;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::handleLayout;
    private KeyboardHeightObserver observer;
    private int keyboardHeight = 0;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new FrameLayout(activity);
        setContentView(popupView);
        // The resize mode together with INPUT_METHOD_NEEDED makes the keyboard shrink the popup's
        // window, and that shrinking is what handleLayout measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * Call once the activity's views are laid out (the popup needs their window).
     */
    public void start() {
        View parentView = activity.findViewById(android.R.id.content);
        // Without a window token nothing is shown and no listener is added, so start has to be
        // called again later. The isShowing check keeps a second listener from being added.
        if (!isShowing() && parentView.getWindowToken() != null) {
            popupView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // The observer is cleared first, so any later layout calls no observer.
        observer = null;
        popupView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        dismiss();
    }

    private void handleLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        // For example, a screen height of 1920 and a visible bottom of 1100 give 820. A frame that
        // reaches past the reported screen height would give a negative number, which max turns
        // into 0.
        int height = Math.max(0, screenSize.y - rect.bottom);
        // keyboardHeight starts at 0, so a first layout with the keyboard closed sends nothing.
        if (height == keyboardHeight) return;
        keyboardHeight = height;
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, activity.getResources().getConfiguration().orientation);
        }
    }
}
