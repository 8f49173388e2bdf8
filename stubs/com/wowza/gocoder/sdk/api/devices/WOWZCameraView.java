// Stand-in for the Wowza GoCoder SDK's camera view (a device): not the real library. No camera
// image is captured or shown; the view paints its video background colour. It offers two cameras
// (back, direction 0, and front, direction 1) so the app's camera paths run. startPreview reports
// onWZCameraPreviewStarted to the listener and stopPreview reports onWZCameraPreviewStopped, both
// posted on the main looper. Previews need no licence (see WowzaGoCoder).
package com.wowza.gocoder.sdk.api.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.wowza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.wowza.gocoder.sdk.api.errors.WOWZError;
import com.wowza.gocoder.sdk.api.geometry.WOWZSize;
import com.wowza.gocoder.sdk.api.graphics.WOWZColor;

public class WOWZCameraView extends View {

    public interface PreviewStatusListener {
        void onWZCameraPreviewStarted(WOWZCamera camera, WOWZSize frameSize, int frameRate);

        void onWZCameraPreviewStopped(int reason);

        /**
         * No code in this stub calls onWZCameraPreviewError, so a failed camera start, which the
         * SDK reports here, never reaches the listener.
         */
        void onWZCameraPreviewError(WOWZCamera camera, WOWZError error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WOWZCamera[] cameras = {
            new WOWZCamera(WOWZCamera.DIRECTION_BACK), new WOWZCamera(WOWZCamera.DIRECTION_FRONT)};
    private WOWZCamera camera = cameras[0];
    private PreviewStatusListener previewStatusListener;
    private WOWZBroadcastConfig cameraConfig;
    private boolean previewing;
    private boolean videoPaused;
    private int scaleMode;

    public WOWZCameraView(Context context) {
        super(context);
    }

    public WOWZCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraByDirection(int direction) {
        for (WOWZCamera c : cameras) {
            if (c.getDirection() == direction) camera = c;
        }
    }

    public void setPreviewStatusListener(PreviewStatusListener listener) {
        previewStatusListener = listener;
    }

    public void setVideoBackgroundColor(WOWZColor color) {
        setBackgroundColor(color.toArgb());
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setCameraConfig(WOWZBroadcastConfig config) {
        cameraConfig = config;
    }

    public void setVideoPaused(boolean videoPaused) {
        this.videoPaused = videoPaused;
    }

    public WOWZCamera getCamera() {
        return camera;
    }

    public WOWZCamera[] getCameras() {
        return cameras;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void switchCamera() {
        camera = camera == cameras[0] ? cameras[1] : cameras[0];
    }

    public void startPreview(WOWZBroadcastConfig config) {
        setCameraConfig(config);
        startPreview();
    }

    /**
     * This opens no camera, since getPlatformDevice is never called, unlike the SDK, which starts
     * the selected camera; the start callback is posted again even when a preview is already
     * running.
     */
    public void startPreview() {
        previewing = true;
        final WOWZCamera started = camera;
        final WOWZSize size = cameraConfig != null ? cameraConfig.getVideoFrameSize() : new WOWZSize(1280, 720);
        final int frameRate = cameraConfig != null ? cameraConfig.getVideoFramerate() : 30;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PreviewStatusListener listener = previewStatusListener;
                if (listener != null) listener.onWZCameraPreviewStarted(started, size, frameRate);
            }
        });
    }

    public void stopPreview() {
        if (!previewing) return;
        previewing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PreviewStatusListener listener = previewStatusListener;
                if (listener != null) listener.onWZCameraPreviewStopped(0);
            }
        });
    }

    public void clearView() {
        invalidate();
    }
}
