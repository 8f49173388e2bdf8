/*
 * Logs a newly registered viewer in through the login screen, then drives the search screen. It
 * covers the first talent list, a keyword that matches nothing, typed predictions, following a
 * talent and checking the follow on the server, and opening the profile and the room. It also
 * covers the survey that follows a room's review result and the events tab, whose event opens in
 * the web app. openEvents() reaches the event list through two nested pagers and returns null
 * until both pages exist.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.CustomView.CustomWebView;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class SearchTest extends ServerTest {

    @Test
    public void searchTalentsFollowOpenThenEvents() throws Exception {
        // The account is new for each run.
        String email = register() + "@example.com";
        HomePage home = launch();
        home.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(home, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText("pass1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);

        look(home).findViewById(R.id.search_button).performClick();
        SearchActivity search = next(home, SearchActivity.class);
        RecyclerView talents = search.findViewById(R.id.follow_recycler_list);
        // Before any keyword, the list must show exactly three talents.
        waitFor(() -> talents.getVisibility() == View.VISIBLE && talents.getChildCount() == 3);

        // a keyword that matches nothing: the empty view
        EditText input = search.findViewById(R.id.search_input);
        input.setText("nobody");
        search.findViewById(R.id.btn_search).performClick();
        waitFor(() -> search.findViewById(R.id.no_search).getVisibility() == View.VISIBLE);
        // With no match, the empty view shows and the talent list is hidden.
        assertEquals(View.GONE, talents.getVisibility());

        // predictions as the user types, then the search
        input.requestFocus();
        input.setText("mik");
        RecyclerView predict = search.findViewById(R.id.search_predict);
        // Typing "mik" yields exactly one prediction.
        waitFor(() -> predict.getVisibility() == View.VISIBLE && predict.getChildCount() == 1);
        predict.getChildAt(0).findViewById(R.id.layout_container).performClick();
        // Choosing the prediction fills the input with the full name.
        assertEquals("Mika Tanaka", input.getText().toString());
        search.findViewById(R.id.btn_search).performClick();
        waitFor(() -> talents.getVisibility() == View.VISIBLE && talents.getChildCount() == 1);
        View row = talents.getChildAt(0);
        assertEquals("Mika Tanaka", ((TextView) row.findViewById(R.id.talent_name)).getText().toString());

        row.findViewById(R.id.follow_button).performClick();
        TextView notice = search.findViewById(R.id.notification_text);
        // contentEquals compares the shown CharSequence without converting it to a String.
        waitFor(() -> "フォローしました".contentEquals(notice.getText()));
        JSONObject follows = server("/android/get_follow_page/?male_member_id=" + MainApplication.preferencesManager.getMaleMemberId(), null);
        // The first followed talent on the server must be talent 2, the one just followed.
        assertEquals("2", follows.getJSONArray("talents").getJSONObject(0).getString("talent_id"));

        row.findViewById(R.id.profile_button).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(TalentProfileActivity2.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("talent_id"));

        // the live talent's room, and the survey when the room hands back a review
        row.findViewById(R.id.to_room).performClick();
        Intent room = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewerActivity2.class.getName(), room.getComponent().getClassName());
        assertEquals("101", room.getStringExtra("chat_room_id"));
        // When the room hands back canReview with talent 2, the search screen must start
        // SurveyActivity with that talent as talent_review_id.
        shadowOf(search).receiveResult(room, Activity.RESULT_OK, new Intent().putExtra("canReview", true).putExtra("talent_id", "2"));
        Intent survey = shadowOf(search).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("2", survey.getStringExtra("talent_review_id"));

        // the events tab: open events; an event opens its page in the web app
        ((ViewGroup) ((ViewGroup) search.findViewById(R.id.search_tabs)).getChildAt(0)).getChildAt(1).performClick();
        // A one-slot array lets the lambda keep the list it found, since a lambda cannot assign a
        // local variable.
        RecyclerView[] events = new RecyclerView[1];
        // The list is taken only once both pager pages exist, it is visible and it has rows.
        waitFor(() -> (events[0] = openEvents(search)) != null && events[0].getVisibility() == View.VISIBLE && events[0].getChildCount() > 0);
        View first = events[0].getChildAt(0);
        assertEquals("Spring Grand Prix", ((TextView) first.findViewById(R.id.event_title)).getText().toString());
        // the event list drops taps for 3 s (by the wall clock) after it is built
        Thread.sleep(3000);
        first.findViewById(R.id.container).performClick();
        CustomWebView web = search.findViewById(R.id.webView);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // The URL must carry the web app's call with the event page and the spring-gp id.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("05-event-detail.html',{animation:'fade', event_id : 'spring-gp'"));
    }

    private static RecyclerView openEvents(SearchActivity search) {
        // The outer pager's page is tagged with search_container and index 1, and the inner page
        // with container and index 0.
        androidx.fragment.app.Fragment events = search.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_container + ":1");
        // If the outer page exists but its inner page does not, this line throws
        // NullPointerException.
        View page = events == null ? null : events.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
        return page == null ? null : page.findViewById(R.id.event_recycler);
    }
}
