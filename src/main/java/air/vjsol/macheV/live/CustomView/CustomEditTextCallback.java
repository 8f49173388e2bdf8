/*
 * An edit text that reports to an optional OnKeyboardDown listener when the Back key reaches it
 * before the input method, the point at which a shown keyboard would be closed.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Interface.OnKeyboardDown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditTextCallback extends AppCompatEditText{
    private OnKeyboardDown onKeyboardDown;
    public CustomEditTextCallback(Context context) {
        super(context);
    }

    public CustomEditTextCallback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextCallback(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is only notified; the key still goes to the default handling, so normal
        // Back behaviour is unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (onKeyboardDown != null){
                onKeyboardDown.onDown();
            }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setListener(OnKeyboardDown listener){
        this.onKeyboardDown = listener;
    }
}
