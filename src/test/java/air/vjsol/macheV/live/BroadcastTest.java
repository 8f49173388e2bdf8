/*
 * Takes a talent through a whole broadcast. It covers the preparation screen with its background
 * and event choices, starting with an empty memo, and the live room, where the licensed encoder
 * refuses its key. Memo and chat are then checked through the server's join_broadcast answer, and
 * finally the stop and the survey that HomePage opens. Robolectric only records started
 * activities, so each next screen is built from the recorded intent and each result is handed back
 * by hand. The vcr_id read from the live room's start extra ties the server calls to this
 * broadcast.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2;
import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation;
import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentBroadcasterMiddle;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Real bitmaps: the live room blurs its background image.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastTest extends ServerTest {

    @Test
    public void talentPreparesStartsWithoutMemoMeetsLicenceRefusalAndStops() throws Exception {
        HomePage home = TalentMenuTest.loginAsTalent();
        // Granting camera, audio and storage up front keeps permission prompts out of the
        // preparation and live screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The prepare button is clicked only after HomePage has finished fetching.
        waitFor(() -> !home.isFetching);
        home.findViewById(R.id.prepare).performClick();
        // The dialog holding rl_video_holder is the broadcast-type choice, and tapping it records
        // the start of BroadcastPreparation.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rl_video_holder) != null);
        look(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_video_holder).performClick();
        Intent preparation = shadowOf(home).getNextStartedActivity();
        assertEquals(BroadcastPreparation.class.getName(), preparation.getComponent().getClassName());
        // The preparation screen is built from the recorded intent, since Robolectric does not
        // start it on its own.
        ActivityController<BroadcastPreparation> preparing = Robolectric.buildActivity(BroadcastPreparation.class, preparation).setup();
        BroadcastPreparation prep = look(preparing.get());
        // Coming back to the screen, as from the image picker, keeps a single camera preview.
        preparing.pause().resume();
        look(prep); // the controls come on after 2 s
        // After the resume, exactly one fragment must sit in video_fragment. A second preview
        // would make this count 2.
        assertEquals(1, prep.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.video_fragment).count());

        prep.findViewById(R.id.bg_selection_container).performClick();
        look(prep);
        RecyclerView bgs = prep.findViewById(R.id.bg_recycler_view);
        // The first background in the list is chosen.
        bgs.getChildAt(0).findViewById(R.id.bgPhoto).performClick();
        prep.findViewById(R.id.event_selection_container).performClick();
        look(prep);
        prep.findViewById(R.id.official_btn).performClick();
        look(prep);

        // The memo is left empty: it is not sent, and the broadcast starts all the same.
        prep.findViewById(R.id.btn_start_broadcast).performClick();
        // Starting opens a confirmation dialog, and confirming it is what leads to
        // BroadcastActivity2.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> shadowOf(prep).peekNextStartedActivity() != null);
        BroadcastActivity2 live = next(prep, BroadcastActivity2.class);
        // The room id comes from the JSON in the start extra, and every server call below uses it.
        String vcrId = new JSONObject(live.getIntent().getStringExtra("start")).getString("vcr_id");
        look(live);
        look(live);
        // The encoder is the licensed SDK: the placeholder key is refused, so the stream never starts.
        waitFor(() -> ShadowLog.getLogsForTag("WOWZA STATUS").stream().anyMatch(l -> l.msg.contains("license key")));

        FragmentBroadcasterMiddle middle = (FragmentBroadcasterMiddle) live.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentBroadcasterMiddle).findFirst().get();
        EditText memo = middle.getView().findViewById(R.id.memo_broadcaster);
        // The memo field starts empty because nothing was typed during preparation.
        assertEquals("", memo.getText().toString());
        // A viewer joining the room gets no memo; the talent then writes one and chats.
        assertEquals("", server("/android/join_broadcast", "{\"vcr_id\":\"" + vcrId + "\"}").optString("talent_memo", "?"));
        // The "?" default makes the assertion above fail if talent_memo is missing, so it has to
        // be present and empty.
        memo.setText("Hello!");
        // The IME done action is what submits the memo.
        memo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) middle.getView().findViewById(R.id.et_comment)).setText("Welcome");
        middle.getView().findViewById(R.id.tv_send).performClick();
        // Waiting for the chat to appear in the app's chat list proves the comment went through
        // before the room is queried again.
        waitFor(() -> MainApplication.appData.getBroadcastChats() != null
                && MainApplication.appData.getBroadcastChats().stream().anyMatch(c -> c.getChat().equals("Welcome")));
        JSONObject room = server("/android/join_broadcast", "{\"vcr_id\":\"" + vcrId + "\"}");
        assertEquals("Hello!", room.getString("talent_memo"));
        // The room's event id is checked against the value the server fixture gives it.
        assertEquals("502", room.getString("variety_event_broadcast_id"));

        middle.getView().findViewById(R.id.close).performClick();
        // Closing asks for confirmation, and confirming finishes the live activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(live.isFinishing());
        // The heartbeat defaults to true when continue is absent, so the wait ends only on an
        // explicit false from the server.
        waitFor(() -> !server("/android/get_talent_heartbeat/?vcr_id=" + vcrId, null).optBoolean("continue", true));
        // The result is forwarded to HomePage, which opens the survey.
        shadowOf(home).receiveResult(prep.getIntent(), shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        // Handing the live activity's result back to home makes it start SurveyActivity.
        assertEquals(SurveyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
