/*
 * Forwards broadcasts to the Repro receiver only while the stored preferences do not mark the user
 * as denied; otherwise the intent is dropped.
 */
package air.vjsol.macheV.live.Service;

import air.vjsol.macheV.live.MainApplication;

import android.content.Context;
import android.content.Intent;

import io.repro.android.ReproReceiver;

public class CustomReproReceiver extends ReproReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MainApplication.preferencesManager.isDenied()) {
            super.onReceive(context, intent);
        }
    }
}
