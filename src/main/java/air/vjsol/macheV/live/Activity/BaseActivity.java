/*
 * Base activity that gives each subclass a white status bar, a network watcher and two reusable
 * dialogs. A ConnectionReceiver built in onCreate is registered for connectivity broadcasts in
 * onStart and unregistered in onStop, and onResume also asks it to check at once. Its callback,
 * onNetworkConnectionChanged, shows a non-cancelable no-internet dialog when the connection is
 * lost and dismisses it on reconnect, recording the state in a static flag. showDialogLoading
 * builds a loading dialog on first use, and later calls reuse it.
 */
package air.vjsol.macheV.live.Activity;

import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Service.ConnectionReceiver;
import air.vjsol.macheV.live.Service.TrackerService;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class BaseActivity extends AppCompatActivity implements ConnectionReceiver.ConnectionReceiverListener {

    /**
     * Static, so it reflects the no-internet dialog of whichever activity last changed it.
     */
    public static boolean noInternetDialogOn;
    public Dialog disconnectionDialog;
    protected TrackerService trackerService = new TrackerService();
    private Dialog dialog;
    private ConnectionReceiver connReceiver = null;
    private IntentFilter intentFilter;
    private Context context = this;
    public Dialog loadingDialog;

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        // The light-status-bar flag needs API 23; it darkens the icons so they stay visible on the
        // white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        connReceiver = new ConnectionReceiver();
        setConnectionListener(this);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Lets a subclass take over connection callbacks; a call made before onCreate has built the
     * receiver does nothing.
     */
    public void setConnectionListener(ConnectionReceiver.ConnectionReceiverListener listener) {

        if (connReceiver != null) connReceiver.connectionReceiverListener = listener;

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        if (!isConnected) {
            showNoInternetDialog();
        } else {
            // Skipped once the activity is destroyed; onDestroy dismisses the dialog itself.
            if (dialog != null && !isDestroyed()) {
                dialog.dismiss();
                dialog = null;
                noInternetDialogOn = false;
            }
        }

    }

    private void showNoInternetDialog() {
        // Built once and reused; later losses only show it again.
        if (dialog == null) {
            dialog = new DialogUtils().showConnectionStatus(context);
            Utility.hideSystemUI(Objects.requireNonNull(dialog.getWindow()));
            dialog.setCancelable(false);
            TextView header = dialog.findViewById(R.id.tv_header);
            header.setText(getString(R.string.internet_connection_status));
            if (!isFinishing()) dialog.show();
        } else {
            dialog.show();
        }

        noInternetDialogOn = true;
    }

    /**
     * Creates the loading dialog only on the first call; later calls show the same instance.
     */
    public void showDialogLoading() {
        if(loadingDialog == null) {
            loadingDialog = new DialogUtils().showDialogLoading(context);
            showDialog(loadingDialog);
        } else {
            showDialog(loadingDialog);
        }
    }

    private void showDialog(Dialog dialog) {
        if(!isFinishing()) dialog.show();
        new Handler().postDelayed(() -> {
            if (loadingDialog.getWindow() != null) {
                Utility.hideSystemUI(loadingDialog.getWindow());
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is active only while the activity
        // is visible.
        registerReceiver(connReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks right away rather than waiting for the next broadcast, so an already-offline
        // state shows the dialog on return.
        if (connReceiver != null) connReceiver.checkConnection(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only dismissed, not cleared, so the next loss reuses the same dialog.
        if (dialog != null && !isDestroyed()) dialog.dismiss();
        if (connReceiver != null) unregisterReceiver(connReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses both dialogs so neither outlives its activity window.
        if (dialog != null) dialog.dismiss();
        if (loadingDialog != null) loadingDialog.dismiss();
    }
}
