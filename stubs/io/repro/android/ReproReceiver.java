// Stand-in for the Repro analytics SDK: not the real library. It records and sends nothing; each call writes one debug Log line.
// The SDK's broadcast receiver (push messages); here it handles nothing.
package io.repro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReproReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Repro", "onReceive " + intent);
    }
}
