/*
 * Survey screen with thumbs-up and thumbs-down votes. A thumbs-up opens the end-of-survey modal at
 * once. A thumbs-down reveals a comment button and Next; the comment typed in
 * SurveyCommentFragment is kept in PreferencesManager and shown through write(). The modal's OK,
 * routed through onClick, sends the comment as a review unless the vote was thumbs-up, clears it
 * and finishes with RESULT_OK. The static IS_THUMBS_UP carries the vote to the modal and to
 * AppreciationActivity.
 */
package air.vjsol.macheV.live.Activity;

import air.vjsol.macheV.live.CustomView.CustomHeader;
import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.Fragment.SurveyCommentFragment;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

public class SurveyActivity extends CustomHeader implements View.OnClickListener {

    private TextView greenText, commentPreview;
    private TextView textThree;
    private RelativeLayout thumbsDown, thumbsUp;
    private Button btnComment, btnNext;
    private SimpleDraweeView imgThumbsDown, imgThumbsUp;
    private Dialog mDialog;
    private LinearLayout llPreview;
    private DialogUtils mDialogUtils;
    private long mLastClickTime;
    /**
     * Assigned only on a thumbs-up tap and on Next; being static, it keeps its value across survey
     * instances.
     */
    public static boolean IS_THUMBS_UP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The UI is built on every create, a restored one included. Portrait is locked above, so
        // rotation does not recreate the activity.
        setContentView(R.layout.activity_survey);
        setBackBtnVisibility(false);
        setTitleVisibility(false);
        setBtnCloseVisibility(true);

        ImageView radio = findViewById(R.id.tower);
            Picasso.get()
                    .load(String.valueOf(R.drawable.icon_radiowave))
                    .fit()
                    .centerCrop()
                    .error(R.drawable.icon_radiowave)
                    .into(radio);

        imgThumbsDown = findViewById(R.id.img_down);
        imgThumbsUp = findViewById(R.id.img_up);

        thumbsDown = findViewById(R.id.thumbs_down);
        thumbsUp = findViewById(R.id.thumbs_up);

        btnComment = findViewById(R.id.btn_comment);
        btnNext = findViewById(R.id.btn_next);
        textThree = findViewById(R.id.text3);
        llPreview = findViewById(R.id.comment_preview);
        commentPreview = findViewById(R.id.tv_comment_preview);

        greenText = findViewById(R.id.green_text);
        thumbsUp.setOnClickListener(voteClickListener);
        thumbsDown.setOnClickListener(voteClickListener);

        btnComment.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        findViewById(R.id.close_btn).setOnClickListener(v -> finish()
        );

        // The thumbs-down button starts enabled; a thumbs-down tap disables it and a thumbs-up tap
        // enables it again.
        thumbsDown.setEnabled(true);
    }

    /**
     * The current vote, false until a thumbs-up is tapped, so no vote reads as thumbs-down.
     */
    private boolean isUp;

    private View.OnClickListener voteClickListener = v -> {
        switch (v.getId()) {
            case R.id.thumbs_down:
                // Disabled so a repeated thumbs-down tap does nothing until the vote changes.
                thumbsDown.setEnabled(false);
                isUp = false;
                Picasso.get()
                        .load(String.valueOf(R.drawable.icon_thumbs_down_on))
                        .fit()
                        .centerCrop()
                        .error(R.drawable.icon_thumbs_down_on)
                        .into(imgThumbsDown);
                thumbsDown.setBackground(getDrawable(R.drawable.pink_circle_full));
                break;
            case R.id.thumbs_up:
                isUp = true;
                // Set before startFinalReviewPage, which builds the modal from this flag.
                IS_THUMBS_UP = true;
                thumbsDown.setEnabled(true);
                Picasso.get()
                        .load(String.valueOf(R.drawable.icon_thumbs_down))
                        .fit()
                        .centerCrop()
                        .error(R.drawable.icon_thumbs_down)
                        .into(imgThumbsDown);
                thumbsDown.setBackground(getDrawable(R.drawable.pink_circle_outline));
                startFinalReviewPage();
                break;
        }
        // Runs after each vote so the visible controls follow isUp.
        setVisibilities();
    };

    /**
     * Thumbs-down shows the third text, the comment button and Next, and thumbs-up hides them. The
     * green text is hidden in both cases.
     */
    private void setVisibilities() {
        if (!isUp) {
            textThree.setVisibility(View.VISIBLE);
            btnComment.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            greenText.setVisibility(View.GONE);
        } else {
            textThree.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            greenText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Same 1000 ms debounce as the purchase screen, shared by the comment button, Next and the
        // modal's OK: a tap within a second of the last accepted one is dropped.
        final long MIN_CLICK_INTERVAL=1000;
        long currentClickTime=SystemClock.elapsedRealtime();
        long elapsedTime=currentClickTime-mLastClickTime;
        if(elapsedTime<MIN_CLICK_INTERVAL)return;
        mLastClickTime=currentClickTime;

        switch (v.getId()) {
            case R.id.btn_comment:
                new SurveyCommentFragment().show(getSupportFragmentManager(), "SURVEY_COMMENT");
                break;
            // The modal's OK button gets this listener in startFinalReviewPage.
            case R.id.dialog_ok:
                startDialog();
                break;
            case R.id.btn_next:
                // Copies the local vote to the static flag before the modal is built from it.
                IS_THUMBS_UP = isUp;
                startFinalReviewPage();
                break;
        }
    }

    private void startDialog(){
        if(!IS_THUMBS_UP) {
            String comment = PreferencesManager.getInstance(this).getSurveyComment();
            // Passed on as read, and null when the intent lacks the extra.
            String talentReviewId = getIntent().getStringExtra("talent_review_id");
            new VolleyRequestHelper(this).setUserReview(comment, talentReviewId);
        }
        // Cleared whether or not a review was sent.
        PreferencesManager.getInstance(this).setSurveyComment("");
        if (mDialog != null) {
            mDialog.dismiss();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each call builds a new modal and stores it in mDialog, which startDialog dismisses before
     * finishing.
     */
    private void startFinalReviewPage() {
        mDialogUtils = new DialogUtils();
        mDialog = mDialogUtils.endSurveyModal(
                this,
                IS_THUMBS_UP
        );

        mDialog.findViewById(R.id.dialog_ok).setOnClickListener(this);
        mDialog.show();
    }

    /**
     * Refreshes the comment preview from the stored comment. A blank one such as "  " hides the
     * preview and restores the write label; otherwise the text is shown and the button reads as
     * edit.
     */
    public void write() {
        String comment = PreferencesManager.getInstance(this).getSurveyComment();
        if (!isWhiteSpace(comment)) {
            commentPreview.setText(comment);
            commentPreview.setVisibility(View.VISIBLE);
            llPreview.setVisibility(View.VISIBLE);
            btnComment.setText(getString(R.string.txt_to_edit));
        } else {
            commentPreview.setVisibility(View.GONE);
            llPreview.setVisibility(View.GONE);
            btnComment.setText(getString(R.string.write_a_problem));
        }

        ScrollView svComment = findViewById(R.id.scroll_view);
        // Brings the bottom edge of the Next button into view after the preview changes.
        svComment.scrollTo(0, btnNext.getBottom());

    }

    /**
     * Whitespace-only and empty strings both count as blank.
     */
    private boolean isWhiteSpace(String value) {
        return value.trim().isEmpty();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
