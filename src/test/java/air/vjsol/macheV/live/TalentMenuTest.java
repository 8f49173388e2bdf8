/*
 * Drives the talent's menu against the stub server. pastRoomWithRequest makes a finished
 * broadcast, in which a viewer sent a request gift, through direct API calls, and loginAsTalent
 * signs in as airi through the login screen. The test then saves a profile intro, thanks viewers
 * from the broadcast history and marks the request handled in gifting management. Each step is
 * confirmed by polling the server's own answer inside waitFor, because the app's requests finish
 * on other threads. row and shows find list rows by the text they display. open keeps an
 * activity's controller so that a screen left under a newer one can be paused and resumed when the
 * test comes back to it.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.BroadcastHistoryActivity;
import air.vjsol.macheV.live.Activity.Menu.BroadcastHistorySubActivity;
import air.vjsol.macheV.live.Activity.Menu.GiftingManagementActivity;
import air.vjsol.macheV.live.Activity.Menu.GiftingManagementSubActivity;
import air.vjsol.macheV.live.Activity.Menu.TalentEditProfileActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TalentMenuTest extends ServerTest {

    @Test
    public void talentSavesIntroWithoutImageThanksViewersAndMarksRequestHandled() throws Exception {
        // The room is made before login, so the talent's history and gifting lists already hold it
        // when they first load.
        String room = pastRoomWithRequest("Wave to me!");
        HomePage home = loginAsTalent();
        // The edit-profile entry is taken from drawer header 1.
        home.navigationView.getHeaderView(1).findViewById(R.id.talent_edit_profile).performClick();
        ActivityController<TalentEditProfileActivity> menu = open(home, TalentEditProfileActivity.class);
        TalentEditProfileActivity edit = menu.get();
        EditText intro = edit.findViewById(R.id.talent_intro);
        // Both the name and a non-empty intro must arrive, so the edit below starts from the
        // loaded profile and is not replaced by it later.
        waitFor(() -> "Airi Sato".contentEquals(((TextView) edit.findViewById(R.id.name)).getText()) && intro.length() > 0);

        // No new icon or cover: the intro is saved straight away, with no review notice.
        Dialog before = ShadowDialog.getLatestDialog();
        intro.setText("Singing every night!");
        edit.findViewById(R.id.save_btn).performClick();
        // An unchanged latest dialog means the save opened no dialog at all, which is how the
        // missing review notice is checked.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The save is confirmed on the server's talent page for talent_id=1 rather than on the
        // screen.
        waitFor(() -> server("/android/get_talent_acct_page/?talent_id=1", null).optJSONObject("acct_info").optString("intro").equals("Singing every night!"));

        edit.findViewById(R.id.history).performClick();
        BroadcastHistoryActivity history = next(edit, BroadcastHistoryActivity.class);
        // Rows appear only after the history loads, so the row showing "Live" is polled before it
        // is tapped.
        waitFor(() -> row(history.findViewById(R.id.recycler), "Live") != null);
        row(history.findViewById(R.id.recycler), "Live").findViewById(R.id.event_container).performClick();
        BroadcastHistorySubActivity ranking = next(history, BroadcastHistorySubActivity.class);
        waitFor(() -> row(ranking.findViewById(R.id.recycler), "Taro") != null);
        ranking.findViewById(R.id.send_to_all_btn).performClick();
        look(ranking);
        ((EditText) ranking.findViewById(R.id.et_message)).setText("Thank you for coming!");
        ranking.findViewById(R.id.send_btn).performClick();
        // The thank-you counts as sent once the ranking answer for this room contains the exact
        // JSON body field.
        waitFor(() -> server("/android/get_chat_room_user_rankings/?variety_chat_room_id=" + room, null).toString().contains("\"body\":\"Thank you for coming!\""));
        // Pausing and resuming the edit screen's controller brings it back to the front, as
        // returning to it would, before its next entry is tapped.
        menu.pause().resume();
        look(edit);

        edit.findViewById(R.id.gifting).performClick();
        ActivityController<GiftingManagementActivity> giftingScreen = open(edit, GiftingManagementActivity.class);
        GiftingManagementActivity gifting = giftingScreen.get();
        waitFor(() -> row(gifting.findViewById(R.id.recycler), "Live") != null);
        row(gifting.findViewById(R.id.recycler), "Live").findViewById(R.id.event_container).performClick();
        GiftingManagementSubActivity gifts = next(gifting, GiftingManagementSubActivity.class);
        waitFor(() -> row(gifts.findViewById(R.id.recycler), "Shout-out") != null);
        // After tapping the gift row and a second's idle, the row holding the request text is
        // expected in the same list.
        row(gifts.findViewById(R.id.recycler), "Shout-out").findViewById(R.id.gift_container).performClick();
        look(gifts);
        View request = row(gifts.findViewById(R.id.recycler), "Wave to me!");
        assertNotNull(request);
        request.findViewById(R.id.button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The default of -1 keeps a missing field from passing as zero open requests.
        waitFor(() -> server("/android/get_chat_room_user_gifts/?variety_chat_room_id=" + room, null).optInt("not_yet_count", -1) == 0);

        // another broadcast with a request meanwhile; back on the list the handled one is an old
        // one at the end, and no row says there are no old ones
        pastRoomWithRequest("Sing for me!");
        // The second room is made while the gifting screen is open, and its resume is expected to
        // reload the list with both broadcasts.
        giftingScreen.pause().resume();
        ViewGroup list = gifting.findViewById(R.id.recycler);
        // The list's last laid-out row must show "Live" under a visible old-items header. On an
        // empty list getChildAt(-1) returns null, shows(null, ...) is false, and the && stops
        // before the findViewById call.
        waitFor(() -> {
            View last = list.getChildAt(list.getChildCount() - 1);
            return shows(last, "Live") && last.findViewById(R.id.old_items_header).getVisibility() == View.VISIBLE;
        });
        // No row may show the no-old-items view once a handled broadcast is listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.no_old_items).getVisibility());
        }
    }

    /**
     * A finished free broadcast of airi's in which taro sent a request gift, made as the talent's and
     * a viewer's devices would. Room 90's request stays open, so airi keeps an alert (with none, the
     * app turns the broadcast button off).
     */
    private static String pastRoomWithRequest(String text) throws Exception {
        // Both logins go straight to the API, so the app under test never sees these sessions.
        String talent = server("/android/login", "{\"login_id\":\"airi@example.com\",\"password\":\"airi1234\"}").getJSONObject("login_info").getString("token");
        String viewer = server("/android/login", "{\"login_id\":\"taro@example.com\",\"password\":\"taro1234\"}").getJSONObject("login_info").getString("token");
        // The started broadcast's vcr_id is the room number that the gift queries below filter on.
        String room = server("/android/start_broadcast", "{\"login_token\":\"" + talent + "\",\"room_bg_id\":\"1\"}").getString("vcr_id");
        // The JSON is left open on purpose: each call appends its own fields and the closing
        // brace, for example ,"male_member_id":"1"}.
        String inRoom = "{\"vcr_id\":\"" + room + "\",\"login_token\":\"" + viewer + "\"";
        server("/android/join_broadcast", inRoom + ",\"male_member_id\":\"1\"}");
        // The viewer's text travels as inputted_text, and it is this text that the gifting screen
        // later shows as the request row.
        server("/android/send_gift", inRoom + ",\"gifting_id\":\"6\",\"count\":1,\"inputted_text\":\"" + text + "\"}");
        // Stopping the broadcast makes it a past one, which is what the history and gifting lists
        // show.
        server("/android/stop_broadcast", "{\"vcr_id\":\"" + room + "\",\"login_token\":\"" + talent + "\"}");
        return room;
    }

    /** The list row (a direct child of the list) whose views show the text, or null. */
    static View row(ViewGroup list, String text) {
        // Returns the first laid-out direct child whose subtree shows the text, so nested matches
        // resolve to their row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // contentEquals needs the whole text to match, so "Live" does not match a view showing
        // "Live now".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Builds the activity the given one started last, keeping its controller to pause and resume it. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // setup takes the activity through create, start and resume before the one-second look.
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        look(controller.get());
        return controller;
    }

    /** Logs in as the seed talent airi through the login screen and returns the home screen shown after. */
    static HomePage loginAsTalent() {
        // Follows the same steps as ServerTest.login with airi's seed credentials, and also waits
        // for the first-load indicator to close so the drawer is ready.
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        home.findViewById(R.id.login_button).performClick();
        LoginActivity screen = next(home, LoginActivity.class);
        ((EditText) screen.findViewById(R.id.et_username)).setText("airi@example.com");
        ((EditText) screen.findViewById(R.id.et_password)).setText("airi1234");
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(screen::isFinishing);
        // The login screen only finishes, so a fresh HomePage is launched and given the bridge
        // report, as a relaunch would get.
        home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        HomePage shown = home;
        waitFor(() -> !shown.firstLoad.isShowing());
        return home;
    }
}
