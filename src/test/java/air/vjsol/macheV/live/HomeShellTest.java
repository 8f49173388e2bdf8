/*
 * Exercises HomePage's navigation shell. Drawer items open either a native screen or a page of the
 * web app, loaded through a javascript: URL. Calls from the web page hide the web view, open the
 * menu and show a talent, while a bridge URL that cannot be decoded is left to the web view. The
 * recruiting web view's custom link, the login button and the bottom bar, which hides while a list
 * scrolls, are covered too. drawerOpen settles the drawer's slide before reading its state.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.Menu.ViewerProfileActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.SearchActivity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;

public class HomeShellTest extends ServerTest {

    @Test
    public void drawerAndBridgeRouteFromHome() {
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        assertFalse(home.firstLoad.isShowing());
        // After the first load, the initial data is written into the page through
        // wvWriteInitialData.
        assertTrue(shadowOf(home.webView).getLastLoadedUrl().startsWith("javascript:wvWriteInitialData("));

        home.hamburger.performClick();
        assertTrue(drawerOpen(home));
        // talents: a native screen
        home.navigationView.getMenu().performIdentifierAction(R.id.black_star, 0);
        // Choosing talents starts SearchActivity on tab 0, and the drawer closes.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(0, search.getIntExtra("tab", -1));
        assertFalse(drawerOpen(home));
        // schedule: a page of the web app
        home.navigationView.getMenu().performIdentifierAction(R.id.black_calender, 0);
        // Web app pages are reached by resetting the page navigator through a javascript: URL.
        assertEquals("javascript:myNavigator.resetToPage('ons-template/06-program.html',{animation:'fade'})", shadowOf(home.webView).getLastLoadedUrl());
        look(home);
        // The web view becomes visible only after the main looper runs for three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, home.webView.getVisibility());

        // the page closes itself, opens the menu and shows a talent
        bridge(home, "asHideWebView", "{}");
        assertEquals(View.GONE, home.webView.getVisibility());
        bridge(home, "asShowSideMenu", "{}");
        assertTrue(drawerOpen(home));
        bridge(home, "asTalentProfile", "{\"talent_code\":\"airi\"}");
        assertEquals("airi", next(home, TalentProfileActivity2.class).getIntent().getStringExtra("talent_id"));
        // a bridge URL that does not decode is left to the web view
        String broken = Constants.URL_SITE_DOMAIN_AUTH + "/app/?func=asRequireLogin&param=%E0%A4%A";
        // The escape "%A" at the end is incomplete, so decoding fails. Returning false lets the
        // web view load the URL itself, and no screen is started.
        assertFalse(shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, broken));
        assertNull(shadowOf(home).getNextStartedActivity());

        // the recruiting page asks for the contact form
        home.findViewById(R.id.recruiting_banner).performClick();
        WebView recruiting = home.findViewById(R.id.recruiting_web_view);
        // onPageStarted is called by hand, since the shadow web view loads nothing and would never
        // call it.
        shadowOf(recruiting).getWebViewClient().onPageStarted(recruiting, shadowOf(recruiting).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, recruiting.getVisibility());
        // The custom contact link is consumed, which hides the recruiting web view and sends the
        // main web view to the contact page.
        assertTrue(shadowOf(recruiting).getWebViewClient().shouldOverrideUrlLoading(recruiting, "machevar-inn://mv_show_contact_page"));
        assertEquals(View.GONE, recruiting.getVisibility());
        assertEquals("javascript:myNavigator.resetToPage('ons-template/14-contact.html',{animation:'fade'})", shadowOf(home.webView).getLastLoadedUrl());

        look(home).findViewById(R.id.login_button).performClick();
        // The login button opens the login screen on tab 1.
        assertEquals(1, next(home, LoginActivity.class).getIntent().getIntExtra("tab", -1));
    }

    @Test
    public void bottomBarRoutesAndHidesWhileListsScroll() throws Exception {
        HomePage home = login(launch(), register() + "@example.com", "pass1234");
        View bar = home.mBottomNavigationContainer;
        assertEquals(View.VISIBLE, bar.getVisibility());
        home.findViewById(R.id.my_page).performClick();
        assertEquals(ViewerProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Tab 1 holds the scroll view whose scrolling drives the bottom bar.
        home.tabLayout.getTabAt(1).select();
        look(home);
        NestedScrollView live = home.viewPager.findViewById(R.id.scroll_view);
        // Scrolling down by 100 hides the bar, and scrolling back to the top shows it again.
        live.scrollTo(0, 100);
        assertEquals(View.GONE, bar.getVisibility());
        live.scrollTo(0, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** After the drawer's slide, drawn as the system would draw its frames. */
    private static boolean drawerOpen(HomePage home) {
        DrawerLayout drawer = look(home).findViewById(R.id.drawer_layout);
        // computeScroll steps the drawer's slide as a drawn frame would, so isDrawerOpen reads the
        // settled state.
        drawer.computeScroll();
        look(home);
        return drawer.isDrawerOpen(GravityCompat.START);
    }
}
