// Stand-in for the ExoPlayer 2.8 API (a renderer): not the real library. No media is fetched or decoded.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
