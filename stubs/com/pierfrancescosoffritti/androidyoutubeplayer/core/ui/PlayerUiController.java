// Stand-in for the android-youtube-player 10.x API (a renderer): not the real library. No video is loaded or played.
// The player's controls; the app only hides them.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

public final class PlayerUiController {
    private boolean uiShown = true;

    public void showUi(boolean show) {
        uiShown = show;
    }
}
