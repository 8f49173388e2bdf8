/*
 * Robolectric tests drive the home screen's tabs against the server reached through the ServerTest
 * helpers. Each test launches HomePage, sends the web app's asInitHtmlCommon report through the
 * bridge, then clicks cards, tabs and rows. It checks the shown text against the server's replies
 * and checks which activity or page gets opened. Every join_broadcast is paired with a
 * leave_broadcast in a finally block, so room 101's viewer count goes back down for later tests.
 * The static helpers find tab pages by their pager fragment tag, find rows by visible text, fire a
 * pull-to-refresh and send a raw tap.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.YoutubeActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class HomeTabsTest extends ServerTest {

    @Test
    public void homeTabCardsCountViewersAndOpenRoomAndEvent() throws Exception {
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        // More than one child is needed because row 0 holds the carousel, read just below, so at
        // least one talent card must follow it.
        waitFor(() -> cards.getChildCount() > 1);
        // the carousel's first event opens its page in the web app
        RecyclerView carousel = cards.getChildAt(0).findViewById(R.id.carousel);
        carousel.getChildAt(0).findViewById(R.id.carousel_image).performClick();
        String page = shadowOf(home.webView).getLastLoadedUrl();
        // Both the page name and the event id must appear in the loaded URL. The whole URL is the
        // failure message.
        assertTrue(page, page.contains("05-event-detail.html") && page.contains("event_id : 'spring-gp'"));
        home.findViewById(R.id.mache_logo).performClick();

        View mika = find(cards, "Mika Tanaka");
        TextView count = mika.findViewById(R.id.viewer_count);
        // The expected text is the shown count plus one: "7" becomes "8". Parsing throws
        // NumberFormatException if the card shows anything other than a plain number.
        String more = String.valueOf(Long.parseLong(count.getText().toString()) + 1);

        // someone enters room 101; the 10-second poll brings the count to the card
        JSONObject guest = server("/android/join_broadcast", new JSONObject().put("vcr_id", "101"));
        try {
            // If this wait fails, the finally block still sends leave_broadcast with the two ids
            // that join_broadcast returned.
            waitFor(() -> count.getText().toString().equals(more));
        } finally {
            server("/android/leave_broadcast", new JSONObject().put("vcr_user_id", guest.getString("vcr_user_id")).put("vcr_anonymous_user_id", guest.getString("vcr_anonymous_user_id")));
        }

        mika.findViewById(R.id.card).performClick();
        ShadowActivity.IntentForResult room = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ViewerActivity2.class.getName(), room.intent.getComponent().getClassName());
        // The room is started for a result, and its request code is pinned at 102.
        assertEquals(102, room.requestCode);
        // Mika's card carries talent 2 and room 101, the room the guest joined above.
        assertEquals("2", room.intent.getStringExtra("talent_id"));
        assertEquals("101", room.intent.getStringExtra("chat_room_id"));
    }

    @Test
    public void liveFreeAndMacheTVTabsListFromServerAndPullReloads() throws Exception {
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        home.tabLayout.getTabAt(1).view.performClick();
        RecyclerView live = page(home, 1).findViewById(R.id.recycler_list);
        // The LIVE tab must settle at exactly two rooms before rows are looked up.
        waitFor(() -> live.getChildCount() == 2);
        find(live, "Saki Ito");
        String more = String.valueOf(Long.parseLong(((TextView) find(live, "Mika Tanaka").findViewById(R.id.viewer_count)).getText().toString()) + 1);
        // find takes any RecyclerView, so the todays_event list is searched for the event title in
        // the same way.
        find(page(home, 1).findViewById(R.id.todays_event), "Spring Grand Prix");

        // someone enters room 101; pulling the list down shows the new count
        JSONObject guest = server("/android/join_broadcast", new JSONObject().put("vcr_id", "101"));
        try {
            // The wait re-finds Mika's row inside the lambda, because the reload can rebind the
            // list's views.
            pull(page(home, 1).findViewById(R.id.pull_hook));
            waitFor(() -> live.getChildCount() == 2 && ((TextView) find(live, "Mika Tanaka").findViewById(R.id.viewer_count)).getText().toString().equals(more));
        } finally {
            server("/android/leave_broadcast", new JSONObject().put("vcr_user_id", guest.getString("vcr_user_id")).put("vcr_anonymous_user_id", guest.getString("vcr_anonymous_user_id")));
        }

        home.tabLayout.getTabAt(2).view.performClick();
        RecyclerView free = page(home, 2).findViewById(R.id.recycler_list_free);
        // The free tab lists a single room, Mika's.
        waitFor(() -> free.getChildCount() == 1);
        find(free, "Mika Tanaka");

        home.tabLayout.getTabAt(3).view.performClick();
        RecyclerView videos = page(home, 3).findViewById(R.id.youtube_recycler);
        waitFor(() -> videos.getChildCount() > 0);
        find(videos, "Winter Festival final").findViewById(R.id.clicker).performClick();
        // The "id" extra carries the video id of the clicked row.
        assertEquals("vid0000003c", next(home, YoutubeActivity.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void followTabAsksForLoginThenListsFollowsAndUnfollows() throws Exception {
        // The activity is built with its own controller rather than launch(), so HomePage can be
        // paused and stopped while the login screen is in front and restarted afterwards.
        ActivityController<HomePage> controller = Robolectric.buildActivity(HomePage.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        HomePage home = look(controller.get());
        bridge(home, "asInitHtmlCommon", "{}");

        // logged out, the follow tab opens the login screen instead (the harmless mistake)
        tap(((ViewGroup) home.tabLayout.getChildAt(0)).getChildAt(4));
        assertEquals(0, home.tabLayout.getSelectedTabPosition());
        LoginActivity login = next(home, LoginActivity.class);
        // HomePage is paused and stopped while login is in front, as the system would do.
        controller.pause().stop();
        ((EditText) login.findViewById(R.id.et_username)).setText("taro@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("taro1234");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing marks a successful login.
        waitFor(login::isFinishing);
        // meanwhile Taro follows Airi, who has a slot today, from elsewhere
        JSONObject airiFollow = new JSONObject().put("talent_id", "1").put("login_token", MainApplication.preferencesManager.getLoginToken());
        // follow_unfollow toggles. If the first call leaves Airi unfollowed, a second call follows
        // her, so she ends up followed whatever earlier runs left.
        if (!server("/android/follow_unfollow", airiFollow).getBoolean("is_followed")) server("/android/follow_unfollow", airiFollow);
        // Restart and resume bring HomePage back, and it must then sit on the follow tab (index
        // 4).
        controller.restart().resume();
        look(home);

        // back home and logged in, the follow tab shows the member's follows
        assertEquals(4, home.tabLayout.getSelectedTabPosition());
        RecyclerView follows = home.findViewById(R.id.follow_recycler_list);
        // The expected row count is the server's talent count for member 1 in mens mode.
        int followed = server("/android/get_follow_page?is_mens=1&male_member_id=1", null).getJSONArray("talents").length();
        waitFor(() -> follows.getChildCount() == followed);
        View airi = find(follows, "Airi Sato");
        String slot = ((TextView) airi.findViewById(R.id.today_indicator)).getText().toString();
        // The slot text is an optional 本日 prefix, then any text, then HH:MM. For example, "本日
        // 18:00" passes.
        assertTrue(slot, slot.matches("(本日)?.*\\d\\d:\\d\\d"));
        View heart = airi.findViewById(R.id.follow_button);
        heart.performClick();
        // The notification and the server's follow page are read only once the heart is enabled
        // again.
        waitFor(heart::isEnabled);
        assertEquals("フォローを解除しました", ((TextView) home.findViewById(R.id.notification_text)).getText().toString());
        assertFalse(server("/android/get_follow_page?male_member_id=1", null).toString().contains("Airi Sato"));

        // its LIVE tab shows the followed talents on air
        Fragment follow = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":4");
        ((TabLayout) follow.getView().findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        // This is the follow page's nested pager, reached through its child fragment manager.
        // Index 1 is its LIVE page.
        RecyclerView onAir = follow.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView().findViewById(R.id.recycler_list);
        int live = server("/android/get_follow_live_page?is_mens=1&male_member_id=1", null).getJSONArray("talents").length();
        waitFor(() -> onAir.getChildCount() == live);
        // Without this check, an empty on-air list would satisfy the wait above with zero
        // children.
        assertTrue(live > 0);
    }

    /** The view of the home screen's tab page. */
    static View page(HomePage home, int tab) {
        // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives
        // its pages. If that page's fragment has not been added yet, getView throws
        // NullPointerException.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab).getView();
    }

    /** The user pulls the list down: the layout hands the pull to its listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener sits in a private field, so reflection reads it. setRefreshing(true) shows
        // the spinner first, then onRefresh is called directly, as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger down and up on the view. */
    private static void tap(View view) {
        // Both events share one down time. The up event 50 ms later at (1,1) completes a tap in
        // the view's top-left corner.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The list's item view that shows the text. */
    static View find(RecyclerView list, String text) {
        // Only attached children are searched, so rows scrolled out of the list's layout are never
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // Failing with AssertionError ends the test with the missing text in the message.
        throw new AssertionError(text + " not shown");
    }

    /**
     * The search is depth first and skips any view that is not VISIBLE, together with its subtree.
     * A TextView matches only on its exact full text.
     */
    private static boolean has(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
