package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.ReviewManager;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

/**
 * After a room closes: the survey (request code 103), then, for a thumbs-up, the store rating
 * prompt. Both only while ReviewManager allows a review.
 */
public class SurveyHelper {

    private final Activity activity;
    private String talentReviewId;

    public SurveyHelper(Activity activity) {
        this.activity = activity;
    }

    public void setTalentReviewId(String talentId) {
        this.talentReviewId = talentId;
    }

    /**
     * Opens SurveyActivity for request code 103 with the talent under review, if a review may be
     * sent.
     */
    public void startSurvey() {
        if (!ReviewManager.Companion.getInstance().getCanReview()) return;
        Intent intent = new Intent(activity, SurveyActivity.class);
        intent.putExtra("talent_review_id", talentReviewId);
        activity.startActivityForResult(intent, 103);
    }

    /**
     * The store rating prompt. Confirming records the review on the server and opens the store
     * page; cancelling only closes it.
     */
    public void showEvaluation() {
        if (activity.isFinishing()) return;
        final Dialog dialog = new DialogUtils().evaluationModal(activity);
        dialog.findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            MainApplication.volleyRequestHelper.saveUserReview();
            dialog.dismiss();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=air.vjsol.macheV.live&hl=ja")));
        });
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
