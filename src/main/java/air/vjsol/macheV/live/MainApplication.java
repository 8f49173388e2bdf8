package air.vjsol.macheV.live;

import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.Model.AppData;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.Service.AdvertisingService;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.androidnetworking.AndroidNetworking;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.picasso.Picasso;

import io.repro.android.Repro;

/**
 * Creates the process-wide state the screens read through the static fields, and starts the SDKs
 * the code uses.
 */
public class MainApplication extends Application {

    /**
     * Placeholder: Adjust rejects it and sends nothing until a real app token is set here.
     */
    private static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    public static AppData appData;
    public static PreferencesManager preferencesManager;
    public static VolleyRequestHelper volleyRequestHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // The first getInstance call binds the "sharedPreference" file for the process.
        preferencesManager = PreferencesManager.getInstance(this);
        appData = AppData.getInstance();
        volleyRequestHelper = new VolleyRequestHelper(this);

        Fresco.initialize(this);
        // Picasso.get() takes its context from a provider in Picasso's manifest, which is not merged here.
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        // PreferencesManager.logout(), run on the first start, calls LoginManager, which requires
        // the Facebook SDK to be initialised.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AndroidNetworking.initialize(getApplicationContext());

        Adjust.onCreate(new AdjustConfig(this, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX));
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // A denial stored by an earlier run stays in force.
        appData.setDenied(preferencesManager.isDenied());
        Repro.optIn(!preferencesManager.isDenied());

        // Runs in the background and stores the ad id (or its placeholder) in preferences.
        AdvertisingService.getAdId(this);
    }

    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
