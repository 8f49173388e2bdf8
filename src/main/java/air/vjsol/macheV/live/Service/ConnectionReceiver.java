/*
 * Reports network connectivity to a single listener, either when a connectivity broadcast arrives
 * or on demand through checkConnection, and both use the same isConnected test. The listener field
 * is public and must be assigned by the caller; while it is null, both entry points do nothing.
 */
package air.vjsol.macheV.live.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver {
    public ConnectionReceiverListener connectionReceiverListener;

    @Override
    public void onReceive(Context context, Intent arg1) {
        if (connectionReceiverListener != null) {
            connectionReceiverListener.onNetworkConnectionChanged(isConnected(context));
        }
    }

    public void checkConnection(Context context) {
        if (connectionReceiverListener != null) {
            connectionReceiverListener.onNetworkConnectionChanged(isConnected(context));
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields false; a network that is still connecting already counts as
        // connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public interface ConnectionReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
