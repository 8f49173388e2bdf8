// Stand-in for the Wowza GoCoder SDK's RTMP broadcaster (a device): not the real library. No
// video is encoded or sent. startBroadcast checks the licence and the configuration, then walks the
// status 1 initializing -> 2 ready -> 3 running; endBroadcast walks 4 stopping -> 0 idle. Every
// report is posted on the main looper to the current status callback.
// LICENCE CHECK (kept in force): WowzaGoCoder.init refuses every key, so startBroadcast always
// reports onWZError with a licence error and the status stays idle; a broadcast never runs.
package com.wowza.gocoder.sdk.api.broadcast;

import android.os.Handler;
import android.os.Looper;

import com.wowza.gocoder.sdk.api.WowzaGoCoder;
import com.wowza.gocoder.sdk.api.errors.WOWZError;
import com.wowza.gocoder.sdk.api.status.WOWZStatus;
import com.wowza.gocoder.sdk.api.status.WOWZStatusCallback;

public class WOWZBroadcast {
    private static final int NOT_LICENSED = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WOWZStatus status = new WOWZStatus(WOWZStatus.IDLE, null);
    private WOWZStatusCallback statusCallback;
    private boolean abrActivated;

    public WOWZStatus getStatus() {
        return status;
    }

    public WOWZStatusCallback getStatusCallback() {
        return statusCallback;
    }

    public void setStatusCallback(WOWZStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public boolean isABRActivated() {
        return abrActivated;
    }

    public void setABRActivated(boolean abrActivated) {
        this.abrActivated = abrActivated;
    }

    public void startBroadcast(WOWZBroadcastConfig config, WOWZStatusCallback callback) {
        statusCallback = callback;
        WOWZError error = WowzaGoCoder.isLicensed()
                ? config.validateForBroadcast()
                : new WOWZError(NOT_LICENSED, "The GoCoder SDK has not been initialized with a valid license key.");
        if (error != null) {
            status = new WOWZStatus(WOWZStatus.IDLE, error);
            final WOWZStatus errorStatus = status;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WOWZStatusCallback cb = statusCallback;
                    if (cb != null) cb.onWZError(errorStatus);
                }
            });
            return;
        }
        status = new WOWZStatus(WOWZStatus.INITIALIZING, null);
        report(status);
        moveTo(WOWZStatus.READY);
        moveTo(WOWZStatus.RUNNING);
    }

    public void endBroadcast() {
        // Drops the steps of a start that has not finished walking.
        mainHandler.removeCallbacksAndMessages(null);
        status = new WOWZStatus(WOWZStatus.STOPPING, null);
        report(status);
        moveTo(WOWZStatus.IDLE);
    }

    private void moveTo(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                status = new WOWZStatus(state, null);
                WOWZStatusCallback cb = statusCallback;
                if (cb != null) cb.onWZStatus(status);
            }
        });
    }

    private void report(final WOWZStatus reported) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WOWZStatusCallback cb = statusCallback;
                if (cb != null) cb.onWZStatus(reported);
            }
        });
    }
}
