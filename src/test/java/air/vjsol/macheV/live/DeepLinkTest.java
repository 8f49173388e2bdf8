package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.ReferralActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class DeepLinkTest extends ServerTest {

    @Test
    public void linksOpenTabsAndRunLoginGatedActionsAfterLogin() {
        // mache_tv with is_mens=true selects tab 3, sets the mens flag and tells the page to
        // switch its manual on.
        HomePage tv = look(open(link("mache_tv&is_mens=true")).get());
        bridge(tv, "asInitHtmlCommon", "{}");
        look(tv);
        assertEquals(3, tv.tabLayout.getSelectedTabPosition());
        assertTrue(MainApplication.appData.isMens());
        assertEquals("javascript:switchMachevaraManual(true)", shadowOf(tv.webView).getLastLoadedUrl());
        assertFalse(tv.firstLoad.isShowing());

        // the referral page needs login: the login screen comes first, the page after it
        ActivityController<HomePage> controller = open(link("referral"));
        HomePage home = look(controller.get());
        // The referral page needs a login, so the login screen opens first, on tab 1.
        LoginActivity login = next(home, LoginActivity.class);
        assertEquals(1, login.getIntent().getIntExtra("tab", -1));
        bridge(home, "asInitHtmlCommon", "{}");
        // Home is paused and stopped as if covered by the login screen, then restarted and resumed
        // after login, and that resume is what starts ReferralActivity.
        controller.pause().stop();
        ((EditText) login.findViewById(R.id.et_username)).setText("taro@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("taro1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        controller.restart().resume();
        look(home);
        next(home, ReferralActivity.class);

        // logged in, the followed talents on air: the follow tab's LIVE page
        HomePage follow = look(open(link("list_follow_ongoing")).get());
        bridge(follow, "asInitHtmlCommon", "{}");
        look(follow);
        assertEquals(4, follow.tabLayout.getSelectedTabPosition());
        // FragmentPagerAdapter tags its page fragments as "android:switcher:" plus the pager id
        // and position, so this finds the follow tab's fragment at position 4.
        Fragment page = follow.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":4");
        // The follow tab's inner pager must be on item 1.
        assertEquals(1, ((ViewPager) page.getView().findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void pushExtrasOpenTheRoomAfterTheFirstLoad() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), HomePage.class)
                .putExtra("talent_id", "2").putExtra("vcr_id", "101");
        HomePage home = look(Robolectric.buildActivity(HomePage.class, push).setup().get());
        // Nothing is started before the first load completes, even with push extras present.
        assertNull(shadowOf(home).getNextStartedActivity());
        bridge(home, "asInitHtmlCommon", "{}");
        ShadowActivity.IntentForResult room = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ViewerActivity2.class.getName(), room.intent.getComponent().getClassName());
        // The room opens for result with request code 102, and the push's vcr_id arrives under the
        // chat_room_id key.
        assertEquals(102, room.requestCode);
        assertEquals("2", room.intent.getStringExtra("talent_id"));
        assertEquals("101", room.intent.getStringExtra("chat_room_id"));
    }

    @Test
    public void unknownActionJustShowsHome() {
        // An unrecognised action falls back to tab 0, and nothing else is started.
        HomePage home = look(open(link("no_such_page")).get());
        bridge(home, "asInitHtmlCommon", "{}");
        look(home);
        assertFalse(home.firstLoad.isShowing());
        assertEquals(0, home.tabLayout.getSelectedTabPosition());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static Intent link(String action) {
        // Links opened from a browser carry CATEGORY_BROWSABLE, so the intent is built that way
        // for resolution.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("machevar-inn://open?variety_action=" + action)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The screen the system picks for the link, started with it. */
    private static ActivityController<HomePage> open(Intent link) {
        // Resolving through the package manager checks that the manifest's link filter leads to
        // HomePage before the activity is built.
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(HomePage.class.getName(), screen.activityInfo.name);
        return Robolectric.buildActivity(HomePage.class, link).setup();
    }
}
