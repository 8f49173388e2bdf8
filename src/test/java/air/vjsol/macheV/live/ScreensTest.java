package air.vjsol.macheV.live;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Every screen in the manifest is built from its own layout and theme without a missing resource. */
public class ScreensTest extends ServerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityInTheManifestOpens() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
                Robolectric.buildActivity(type, new Intent().putExtra("talent_id", "1").putExtra("id", "1").putExtra("type", "viewer_img")).setup();
            } catch (Throwable e) {
                // a screen that needs its caller's extras or data may stop later; a missing resource or a layout that can't inflate may not
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof InflateException || cause instanceof Resources.NotFoundException) failed.add(info.name + ": " + cause);
                }
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
