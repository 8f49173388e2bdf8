// Stand-in for the android-youtube-player 10.x API (a renderer): not the real library. No video is loaded or played.
// The player view (a FrameLayout and a lifecycle observer). Each YouTubePlayerListener added is
// handed the view's player in onReady, posted on the main looper. loadVideo and play report
// PLAYING to every listener's onStateChange (posted); pause has no state to report (see
// PlayerConstants). enterFullScreen and exitFullScreen switch isFullScreen() and tell the
// full-screen listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands each listener the view's one player object and fans its state reports out to the listener
 * set. As a lifecycle observer it reacts to no event, unlike the library's view, which releases
 * its player on destroy.
 */
public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private final Set<YouTubePlayerFullScreenListener> fullScreenListeners = new LinkedHashSet<>();
    private final PlayerUiController playerUiController = new PlayerUiController();
    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            reportState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void play() {
            reportState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void pause() {
        }

        @Override
        public void mute() {
        }

        @Override
        public void unMute() {
        }

        // mute, unMute and seekTo are empty here, where the library sends them to the web player;
        // no listener ever gets onCurrentSecond.
        @Override
        public void seekTo(float time) {
        }
    };
    private boolean fullScreen;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean addYouTubePlayerListener(final YouTubePlayerListener listener) {
        if (!listeners.add(listener)) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(player);
            }
        });
        return true;
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return fullScreenListeners.add(listener);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void enterFullScreen() {
        if (fullScreen) return;
        fullScreen = true;
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    public void exitFullScreen() {
        if (!fullScreen) return;
        fullScreen = false;
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }

    public PlayerUiController getPlayerUiController() {
        return playerUiController;
    }

    private void reportState(final PlayerConstants.PlayerState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (YouTubePlayerListener listener : listeners) {
                    listener.onStateChange(player, state);
                }
            }
        });
    }
}
