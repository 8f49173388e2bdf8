// Stand-in for the android-youtube-player 10.x API (a renderer): not the real library. No video is loaded or played.
// PlayerState has only the states the app names: MacheTVFragment's `when (state)` lists ENDED and
// PLAYING with no else branch, which Kotlin 1.7 accepts only if those are all the values.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public final class PlayerConstants {
    private PlayerConstants() {
    }

    public enum PlayerState {
        ENDED, PLAYING
    }
}
