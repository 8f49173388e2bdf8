package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MensSwitchTest extends ServerTest {

    /** The mode lives in the process-wide AppData; later tests start in ladies mode. */
    @After
    public void backToLadies() {
        if (MainApplication.appData.isMens()) MainApplication.appData.setMens();
    }

    @Test
    public void switchButtonAndDeepLinkChangeTheMode() {
        HomePage home = launch();
        bridge(home, "asInitHtmlCommon", "{}");
        home.tabLayout.getTabAt(1).select();
        View live = home.viewPager.findViewById(R.id.recycler_list);
        waitFor(() -> texts(live).contains("Mika Tanaka"));

        home.hamburger.performClick();
        look(home).switchMachevara.performClick();
        assertTrue(MainApplication.appData.isMens());
        assertEquals(R.drawable.switch_mens, shadowOf(home.switchMachevara.getDrawable()).getCreatedFromResId());
        assertEquals("javascript:switchMachevaraManual(true)", shadowOf(home.webView).getLastLoadedUrl());
        // the switch brings the home tab up; the LIVE tab, opened again, lists the new mode's rooms
        look(home).tabLayout.getTabAt(1).select();
        waitFor(() -> texts(live).contains("Ren Kato") && !texts(live).contains("Mika Tanaka"));
        assertTrue(look(home).switchMachevara.isEnabled());
        home.switchMachevara.performClick();
        assertFalse(MainApplication.appData.isMens());
        look(home).tabLayout.getTabAt(1).select();
        waitFor(() -> texts(live).contains("Mika Tanaka") && !texts(live).contains("Ren Kato"));

        // a link without variety_action is ignored; one with is_mens=true opens LIVE in mens mode
        open("macheva://open?is_mens=true");
        assertFalse(MainApplication.appData.isMens());
        HomePage linked = open("macheva://open?variety_action=top_event_live&is_mens=true");
        assertTrue(MainApplication.appData.isMens());
        assertEquals(1, linked.tabLayout.getSelectedTabPosition());
        View linkedLive = linked.viewPager.findViewById(R.id.recycler_list);
        waitFor(() -> texts(linkedLive).contains("Ren Kato") && !texts(linkedLive).contains("Mika Tanaka"));
    }

    /** HomePage opened from a link, once its lists and the web app's first report are in and the app has waited its second. */
    private static HomePage open(String link) {
        HomePage home = Robolectric.buildActivity(HomePage.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        View cards = home.viewPager.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> texts(cards).contains("Mika Tanaka"));
        bridge(home, "asInitHtmlCommon", "{}");
        return look(look(home));
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
