/*
 * Base activity that replaces the action bar with a custom header layout holding a title, a back
 * button and a close button. It offers setters for these views plus paired slide transitions.
 * onCreate must finish before the visibility setters are used, since they dereference the views it
 * looks up.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.R;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

public class CustomHeader extends BaseActivity {

    private RelativeLayout rlBack;
    private ImageButton btnClose, btnBack;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and action bar are built with
        // it.
        setTheme(R.style.CustomTitleBar);
        super.onCreate(savedInstanceState);
        //Custom header

        setContentView(R.layout.activity_home_page);
        Objects.requireNonNull(getSupportActionBar()).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_header);
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        // Removes the toolbar's default content insets so the custom header spans the full width.
        parent.setContentInsetsAbsolute(0, 0);
        getSupportActionBar().setElevation(1F);

        // The header views are found through the activity because the custom action bar view is
        // part of its window hierarchy.
        title = findViewById(R.id.title_header);
        rlBack = findViewById(R.id.rl_go_back);
        btnClose = findViewById(R.id.close_btn);
        btnBack = findViewById(R.id.go_back);
    }

    /**
     * Overloads rather than overrides Activity.setTitle, and does nothing if called before
     * onCreate.
     */
    public void setTitle(String text) {
        if (title != null) {
            title.setText(text);
        }

    }

    public void setBackBtnVisibility(boolean isVisible) {
        // INVISIBLE keeps the button's space, so the rest of the header keeps its positions.
        if(isVisible)
        { btnBack.setVisibility(View.VISIBLE);}
        else
        {
            btnBack.setVisibility(View.INVISIBLE);
        }

    }

    public void setTitleVisibility(boolean isVisible) {
        if(isVisible)
        { title.setVisibility(View.VISIBLE);}
        else
        {
            title.setVisibility(View.INVISIBLE);
        }
    }

    public void setBtnCloseVisibility(boolean isVisible) {
       if(isVisible)
       { btnClose.setVisibility(View.VISIBLE);}
       else
       {
           btnClose.setVisibility(View.INVISIBLE);
       }
    }

    /**
     * Forward pair: the new screen enters from the right, and overrideAnimOut reverses it for
     * going back.
     */
    public void overrideAnimIn() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void overrideAnimOut() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
