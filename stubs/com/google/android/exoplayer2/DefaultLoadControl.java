// Stand-in for the ExoPlayer 2.8 API (a renderer): not the real library. No media is fetched or decoded.
// The app builds buffer settings but never uses the result.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }
    }
}
