package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Real bitmaps: with Robolectric's legacy graphics a scaled bitmap keeps no pixels, and the room's
// background blur reads them.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyTest extends ServerTest {

    /** The app logs each request's path, then each answer; true once an answer follows the path's request. */
    private static boolean answered(String path) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MACHEVARA");
        int sent = -1;
        for (int i = 0; i < logs.size(); i++) if (logs.get(i).msg.equals("REQUEST URL: " + path)) sent = i;
        for (int i = sent + 1; sent >= 0 && i < logs.size(); i++) if (logs.get(i).msg.equals("REQUEST RESULT: {\"is_success\":true}")) return true;
        return false;
    }

    @Test
    public void surveyAfterRoomThenStoreRating() throws Exception {
        String nick = register();
        HomePage home = ViewerRoomTest.login(nick + "@example.com", "pass1234");
        ViewerActivity2 room = ViewerRoomTest.enterRoom(home, "Mika Tanaka");
        ViewerRoomTest.closeBonusDialog();
        Intent left = ViewerRoomTest.leave(room);
        shadowOf(home).receiveResult(room.getIntent(), shadowOf(room).getResultCode(), left);
        // a configuration change (a new font size, say) recreates the survey from its saved state
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        SurveyActivity survey = look(Robolectric.buildActivity(SurveyActivity.class, started).setup().recreate().get());
        assertEquals("2", survey.getIntent().getStringExtra("talent_review_id"));

        // thumbs down, then the comment box closed empty (the harmless mistake): no preview
        survey.findViewById(R.id.thumbs_down).performClick();
        Button comment = survey.findViewById(R.id.btn_comment);
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.performClick();
        look(survey);
        DialogFragment box = (DialogFragment) survey.getSupportFragmentManager().findFragmentByTag("SURVEY_COMMENT");
        box.getDialog().findViewById(R.id.btn_done).performClick();
        look(survey);
        assertEquals(View.GONE, survey.findViewById(R.id.comment_preview).getVisibility());
        assertEquals(survey.getString(R.string.write_a_problem), comment.getText().toString());

        // changing to thumbs up ends the survey with the thank-you modal
        survey.findViewById(R.id.thumbs_up).performClick();
        look(survey);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(survey.isFinishing());
        shadowOf(home).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());

        // back home the store rating is asked; rating records the review on the server
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        waitFor(() -> answered("/android/save_user_review/"));
        String token = server("/android/login/", "{\"login_id\":\"" + nick + "@example.com\",\"password\":\"pass1234\"}")
                .getJSONObject("login_info").getString("token");
        JSONObject join = server("/android/join_broadcast/", "{\"vcr_id\":\"101\",\"male_member_id\":\"x\",\"login_token\":\"" + token + "\"}");
        server("/android/leave_broadcast/", "{\"login_token\":\"" + token + "\",\"vcr_user_id\":\"" + join.getString("vcr_user_id") + "\"}");
        assertFalse(join.getBoolean("can_call_save_user_review_api"));
    }
}
