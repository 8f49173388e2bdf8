/*
 * Closing screen of the survey flow. A tap on either button posts the stored survey comment as a
 * user review when the last vote was not a thumbs-up, clears the stored comment and finishes with
 * RESULT_OK.
 */
package air.vjsol.macheV.live.Activity;

import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class AppreciationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appreciation);
        ImageButton closeBtn = findViewById(R.id.btn_close);
        Button finishBtn = findViewById(R.id.btn_finish);
        closeBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        finishBtn.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Disabling the tapped button stops a second tap from sending the review again before
        // the activity closes.
        v.setEnabled(false);
        // SurveyActivity's static flag decides this, and a thumbs-up sends nothing.
        if (!SurveyActivity.IS_THUMBS_UP) {
            String comment = PreferencesManager.getInstance(this).getSurveyComment();
            // Falls back to an empty id when the intent lacks the extra.
            String talentReviewId = "";
            if(getIntent() != null && getIntent().getStringExtra("talent_review_id") != null)
                talentReviewId = getIntent().getStringExtra("talent_review_id");
            new VolleyRequestHelper(this).setUserReview(comment, talentReviewId);
        }
        // Cleared on both paths so the next survey starts without an old comment.
        PreferencesManager.getInstance(this).setSurveyComment("");
        setResult(RESULT_OK);
        finish();
    }

}
