/*
 * Fetches the device advertising id off the main thread and saves it in the app preferences,
 * falling back to a fixed default id when the lookup fails or yields nothing. Each getAdId call
 * starts a new task. The task holds the context weakly, so a context that has been collected skips
 * the lookup and the save.
 */
package air.vjsol.macheV.live.Service;

import air.vjsol.macheV.live.MainApplication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;

public class AdvertisingService {
    public static void getAdId(final Context context) {
        MyTask task = new MyTask(context);
        task.execute();
    }

    private static class MyTask extends AsyncTask<Void, Void, String> {
        private final String defaultAdID = "default_android_idfa";
        private WeakReference<Context> contextReference;

        MyTask(Context context) {
            contextReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (contextReference.get() == null) {
                    return null;
                }
                // This is a blocking call, which is why it runs in the background task; the
                // limit-tracking flag is only logged, never stored.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextReference.get());
                String adId = adInfo.getId();

                boolean optoutFlag = adInfo.isLimitAdTrackingEnabled();

                Log.d("DEBUG", "AndroidAdID : " + adId);
                Log.d("DEBUG", "OptoutFlag : " + optoutFlag);
                return adId;
            } catch (Exception e) {
                // Saves the default directly from the background thread on failure; the null
                // return makes onPostExecute save it again if the context is still alive.
                MainApplication.preferencesManager.setAdID(defaultAdID);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (contextReference.get() == null) {
                return;
            }
            // Both null and an empty id fall back to the default.
            if (result == null || result.isEmpty()) {
                MainApplication.preferencesManager.setAdID(defaultAdID);
            } else {
                if (MainApplication.preferencesManager.getAdID() != result) {
                    MainApplication.preferencesManager.setAdID(result);
                }
            }
        }
    }
}
