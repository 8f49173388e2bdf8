// Stand-in for the android-youtube-player 10.x API (a renderer): not the real library. No video is loaded or played.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void mute();

    void unMute();

    void seekTo(float time);
}
