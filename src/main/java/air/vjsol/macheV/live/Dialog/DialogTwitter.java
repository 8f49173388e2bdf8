/*
 * Shows a full-screen dialog with an editable referral message and share and cancel buttons, built
 * anew each time shareReferralInvitationDialog runs. Only cancel is wired here, to dismiss; the
 * caller adds its own share handling through the button and text field returned by the two
 * accessors.
 */
package air.vjsol.macheV.live.Dialog;

import air.vjsol.macheV.live.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

/**
 * Holds the views of the latest dialog it built, so both accessors return views from the most
 * recent call.
 */
@SuppressWarnings("FieldCanBeLocal")
public class DialogTwitter {

    private Activity activity;
    private  Dialog twitterDialogPost;
    private View viewContext;
    private LayoutInflater inflater;
    private  EditText twitterPostText;
    private  Button twitterPost, twitterPostCancel;

    public DialogTwitter(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    public Dialog shareReferralInvitationDialog(String text){
        twitterDialogPost = new Dialog(activity, R.style.custom_dialog_full);
        // Resize mode lets the layout shrink above the on-screen keyboard while the message is
        // edited.
        twitterDialogPost.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Objects.requireNonNull(twitterDialogPost.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(activity);
        viewContext = inflater.inflate(R.layout.dialog_post_twitter_referral, null);
        twitterPostText = viewContext.findViewById(R.id.et_twitter_text);
        twitterPostText.setText(text);
        twitterPost = viewContext.findViewById(R.id.btn_share);
        twitterPostCancel = viewContext.findViewById(R.id.btn_cancel);
        twitterPostCancel.setOnClickListener(btnEvent);
        twitterDialogPost.setContentView(viewContext);
        // Touches outside the dialog do not dismiss it, so it closes through cancel or the
        // caller's own handling.
        twitterDialogPost.setCanceledOnTouchOutside(false);
        twitterDialogPost.show();
        return twitterDialogPost;
    }

    private View.OnClickListener btnEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks the view id, so the listener ignores any view other than the cancel button.
            if(view.getId() == R.id.btn_cancel){
                if(twitterDialogPost!=null) twitterDialogPost.dismiss();
            }
        }
    };


    /**
     * Returns null until shareReferralInvitationDialog has run; callers use it to read or watch
     * the message text.
     */
    public EditText postTweetWatcher(){
        return twitterPostText;
    }

    public Button clickPostTweet() {
        return twitterPost;
    }
}
