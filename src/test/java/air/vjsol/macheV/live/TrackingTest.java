package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TrackingTest extends ServerTest {

    /** What the app handed to the Repro SDK (its stand-in logs each call). */
    private static List<String> repro() {
        return ShadowLog.getLogsForTag("Repro").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void defaultAdIdIsStoredAndTheServersProfileReachesTracking() {
        ActivityController<HomePage> home = LoginTest.home();
        // No ad id is available here (no Play services): the default one is stored and sent as device_id.
        SharedPreferences prefs = home.get().getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
        waitFor(() -> prefs.contains("ad_id"));
        assertEquals("default_android_idfa", prefs.getString("ad_id", ""));

        home.get().findViewById(R.id.home_button).performClick();
        waitFor(() -> repro().contains("setStringUserProfile ログイン=未"));

        LoginTest.logIn(home, "hanako@example.com", "hanako1234");
        waitFor(() -> repro().contains("setUserID 2"));
        assertTrue(repro().contains("setIntUserProfile 所持ポイント数=100"));
        // the day's login bonus may have been added by another test's visit
        assertTrue(repro().stream().anyMatch(l -> l.startsWith("setIntUserProfile 所持スマイル数=")));
    }
}
