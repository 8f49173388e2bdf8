// Stand-in for the ExoPlayer 2.8 API (a renderer): not the real library. No media is fetched or decoded.
// The player: prepare(mediaSource) moves the state to buffering and then ready; stop moves it to
// idle. Each change of state is reported to the listeners' onPlayerStateChanged, posted on the
// main looper. A prepare made before the previous one reached ready starts the walk again (the
// state is already buffering, so that is not reported twice). release drops the listeners.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable becomeReady = new Runnable() {
        @Override
        public void run() {
            setState(STATE_READY);
        }
    };
    private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode;
    private int videoScalingMode;
    private int windowIndex;
    private long positionMs;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getContentPosition() {
        return positionMs;
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        mainHandler.removeCallbacks(becomeReady);
        setState(STATE_BUFFERING);
        mainHandler.post(becomeReady);
    }

    public void stop() {
        mainHandler.removeCallbacks(becomeReady);
        setState(STATE_IDLE);
    }

    public void release() {
        mainHandler.removeCallbacks(becomeReady);
        listeners.clear();
        mediaSource = null;
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        final boolean reportedPlayWhenReady = playWhenReady;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, newState);
                }
            }
        });
    }
}
