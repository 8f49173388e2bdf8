/*
 * Hides the soft keyboard for the view that has focus in a given window, using the application
 * context saved when the helper was built.
 */
package air.vjsol.macheV.live.Utility;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.Objects;

public class KeyboardUtils {
    private final Context context;

    public KeyboardUtils(Activity activity) {
        // Keeps only the application context, so the helper does not hold a reference to the
        // activity.
        this.context = activity.getApplicationContext();
    }

    public void closeKeyboard(Window window) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so the method returns without doing
        // anything.
        if (imm != null && window.getCurrentFocus() != null) {
            Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(window.getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
