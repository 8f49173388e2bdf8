/*
 * Plays a live stream inside a fragment with ExoPlayer over RTMP, either as visible video or as
 * "radio", where the video surface stays hidden. onCreateView reads the URL and radio flag from
 * the arguments. onResume then schedules initializePlayer, which builds the player, attaches a
 * PlayerEventListener and prepares an RTMP media source. The listener drives view visibility, the
 * progress bar and the host activity's background blur. On errors or ended playback it rebuilds
 * the player through releasePlayer then initializePlayer, and resumeWindow/resumePosition carry
 * the playback position between the old and new player. The host ViewerActivity2 controls
 * flipping, reloading, stopping and the mute indicator through the listener interface, and onPause
 * tears everything down.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

/**
 * Registered with the host activity on each onResume so its commands reach this fragment; also
 * listens to the player view's aspect ratio to choose a resize mode.
 */
class FragmentViewerVideo : Fragment(), ViewerActivity2.FragmentVideoListner, AspectRatioFrameLayout.AspectRatioListener {

    /**
     * Kept for the fragment's lifetime, so each rebuilt player's adaptive track selection uses the
     * same bandwidth estimates.
     */
    private val bandwidthMeter = DefaultBandwidthMeter()

    private var playerView: PlayerView? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Read once from the "videoUrl" argument and parsed into a Uri on every initializePlayer call.
     */
    private var videoUrl: String = ""
    /**
     * Last source built by buildMediaSource; the BUFFERING branch re-prepares the player with it.
     */
    private var mediaSrc: ExtractorMediaSource? = null
    /**
     * When true the player view is GONE in every state, including READY.
     */
    private var isRadio: Boolean = false
    /**
     * Saved by updateResumePosition on each release and reset to unset by clearResumePosition. The
     * initial 0/0 counts as a saved position, so the first initializePlayer seeks to window 0 at 0
     * ms and prepares without resetting position.
     */
    private var resumeWindow = 0
    private var resumePosition: Long = 0

    private var timer: Timer? = null
    /**
     * Cleared in both onResume and onPause so a delayed initializePlayer never runs after the
     * fragment pauses.
     */
    private var handler= Handler()

    /**
     * A fresh instance is added to every newly built player, so its state belongs to that one
     * player.
     */
    inner class PlayerEventListener : Player.DefaultEventListener() {
        // Set on the first error and never cleared, so afterwards every discontinuity re-saves the
        // position.
        private var inErrorState = false

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val stateString: String
            when (playbackState) {
                Player.STATE_IDLE -> {
                    stateString = "ExoPlayer.STATE_IDLE"
                    playerView?.visibility = View.GONE
                }
                Player.STATE_BUFFERING -> {
                    stateString = "ExoPlayer.STATE_BUFFERING"
                    playerView?.visibility = View.GONE
                    // While buffering, the player seeks back to any saved position and is prepared
                    // again with the stored source.
                    if (resumeWindow != C.INDEX_UNSET) player?.seekTo(resumeWindow, resumePosition)
                    player?.prepare(mediaSrc)
                }
                Player.STATE_READY -> {
                    stateString = "ExoPlayer.STATE_READY"
                    (activity as ViewerActivity2?)?.blurBackground(5)
                    playerView?.visibility = (if (isRadio) View.GONE else View.VISIBLE)
                    view?.findViewById<ContentLoadingProgressBar>(com.vjsol.macheV.live.android.R.id.progress_bar)?.visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    stateString = "ExoPlayer.STATE_ENDED"
                    // An ended live stream is handled by rebuilding the player rather than
                    // stopping.
                    refreshStream()
                    view?.findViewById<ContentLoadingProgressBar>(com.vjsol.macheV.live.android.R.id.progress_bar)?.visibility = View.GONE
                }
                else -> {
                    stateString = "UNKNOWN_STATE"
                    // Any state not matched above also triggers a rebuild.
                    refreshStream()
                    view?.findViewById<ContentLoadingProgressBar>(com.vjsol.macheV.live.android.R.id.progress_bar)?.visibility = View.GONE
                }
            }
            Log.d("[MV][VIDEO STATE]", stateString)
        }

        override fun onPositionDiscontinuity(reason: Int) {
            if (inErrorState) {
                updateResumePosition()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            view?.findViewById<ContentLoadingProgressBar>(com.vjsol.macheV.live.android.R.id.progress_bar)?.visibility = View.GONE
            if (!isRadio) (activity as ViewerActivity2?)?.blurBackground(0)
            inErrorState = true
            // Set before processErrorState so discontinuities reported during recovery update the
            // saved position.
            processErrorState(e)
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View? = inflater.inflate(R.layout.fragment_viewer_video, container, false)

        playerView = rootView!!.findViewById(R.id.player_view)
        // Color.alpha(0) evaluates to 0, a fully transparent colour, so nothing covers the
        // background before the first frame.
        playerView?.setShutterBackgroundColor(Color.alpha(0))
        playerView?.setAspectRatioListener(this)
        playerView?.requestFocus()
        // Initial resize mode by orientation; onAspectRatioUpdated may replace it once the
        // stream's ratio is known.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
        videoUrl = arguments?.getString("videoUrl") ?: ""
        isRadio = arguments?.getBoolean("isRadio", false) ?: false
        if (isRadio) {
            (activity as ViewerActivity2?)?.blurBackground(5)
        }
        playerView?.visibility = (if (isRadio) View.GONE else View.VISIBLE)

        // MUTED INDICATOR
        val mutedIndicator = rootView.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.muted_indicator)
        // Starts from the app-wide mute flag; onAudioChanged keeps it in sync afterwards.
        mutedIndicator.visibility = (if (!MainApplication.appData.isMuted) View.GONE else View.VISIBLE)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacksAndMessages(null)
        // onPause always releases and nulls the player, so after any pause this condition holds
        // and initialization is posted 100 ms later.
        if (Util.SDK_INT <= 23 || player == null) {
            handler.postDelayed({
                initializePlayer()
            }, 100L)
        }

        (activity as ViewerActivity2).setFragmentVideoListener(this)
    }

    private fun startTimer() {
        timer?.run { cancel() }
        timer = Timer()
        timer!!.schedule(ReconnectTask(), 180000, 180000)
    }

    private fun stopTimer() {
        timer?.run { cancel() }
    }

    /**
     * Order matters: stop, then release (which saves the position before the player is dropped),
     * then cancel the reconnect timer.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        stopPlayer()
        releasePlayer()
        stopTimer()
    }

    /**
     * Returns early when the fragment is detached. An existing player is reused, but a new media
     * source is always built and prepared. Example: with resumeWindow 2 it seeks to window 2, then
     * prepares with resetPosition false; with C.INDEX_UNSET it prepares with resetPosition true
     * and starts at the default position.
     */
    private fun initializePlayer() {
        if (context == null) return
        if (player == null) {
            val videoTrackSelectionFactory: TrackSelection.Factory? = AdaptiveTrackSelection.Factory(bandwidthMeter)
            trackSelector = DefaultTrackSelector(videoTrackSelectionFactory!!)
            buildDefaultLoadController()
            val renderersFactory = DefaultRenderersFactory(activity?.applicationContext, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector)
            player?.addListener(PlayerEventListener())
            player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            player?.playWhenReady = true
            player?.repeatMode = Player.REPEAT_MODE_ALL
        }

        playerView?.player = player
        val haveResumePosition = resumeWindow != C.INDEX_UNSET
        if (haveResumePosition) {
            player?.seekTo(resumeWindow, resumePosition)
        }
        val uri = Uri.parse(videoUrl)
        player?.prepare(buildMediaSource(uri), !haveResumePosition, false)
    }

    private fun buildDefaultLoadController() {
        DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 30000, 2500, 5000)
    }

    /**
     * A new RTMP data source factory is made per call, and the result is also stored in mediaSrc
     * for the BUFFERING handler.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val rmtpDataSourceFactory = RtmpDataSourceFactory()
        val factory: ExtractorMediaSource.Factory? = ExtractorMediaSource.Factory(rmtpDataSourceFactory)
        mediaSrc = factory!!.createMediaSource(uri)

        return mediaSrc as ExtractorMediaSource
    }

    private fun stopPlayer() {
        player?.stop()
    }

    /**
     * Falling behind the live window discards the saved position so the new player starts at the
     * live edge; other errors keep the position and rebuild.
     */
    private fun processErrorState(e: ExoPlaybackException) {
        if (isBehindLiveWindow(e)) {
            releasePlayer()
            clearResumePosition()
            initializePlayer()
        } else {
            updateResumePosition()
            refreshStream()
        }
    }

    /**
     * The position must be read before release; nulling player and trackSelector makes the next
     * initializePlayer build a new instance.
     */
    private fun releasePlayer() {
        updateResumePosition()
        player?.release()
        player = null
        trackSelector = null
    }

    private fun refreshStream() {
        Log.d("ExoPlayer", " PLAYER REFRESHING STREAM =================")
        releasePlayer()
        initializePlayer()
    }

    /**
     * Only source errors qualify; the whole cause chain of the source exception is searched, not
     * just its top level.
     */
    private fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }
        var cause: Throwable? = e.sourceException
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    private fun clearResumePosition() {
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    private fun updateResumePosition() {
        // With no player this yields -1, which equals C.INDEX_UNSET, so no later seek happens;
        // C.TIME_UNSET is negative, so max clamps it to 0.
        resumeWindow = (player?.currentWindowIndex ?: -1)
        resumePosition = max(0L, player?.contentPosition ?: C.TIME_UNSET)
    }

    override fun flipVideo() {
        // Negating scaleX mirrors the layout: 1 becomes -1 and a second call restores 1. Returns
        // early when the view or layout is missing.
        val flipTo: Float = view?.findViewById<RelativeLayout>(com.vjsol.macheV.live.android.R.id.reflector_view)?.scaleX?.times(-1) ?: return
        view?.findViewById<RelativeLayout>(com.vjsol.macheV.live.android.R.id.reflector_view)?.scaleX = flipTo
    }

    override fun reloadVideo(isTapped: Boolean) {
        // The spinner shows only for a user tap; timer reloads pass false, and READY, ENDED or an
        // error hide it again.
        if (isTapped) view?.findViewById<ContentLoadingProgressBar>(com.vjsol.macheV.live.android.R.id.progress_bar)?.visibility = View.VISIBLE
        refreshStream()
    }

    override fun stopVideo() {
        // Does nothing unless the activity exists, is neither destroyed nor finishing, and the app
        // is in the foreground.
        if (activity == null) return
        if (activity!!.isDestroyed) return
        if (activity == null) return
        if (activity!!.isFinishing) return
        if (!Utility.isAppInForground(activity!!)) return
        stopTimer()
        stopPlayer()
        releasePlayer()
        // State loss is allowed so the detach can commit even after the activity has saved its
        // state.
        if (this.isAdded) parentFragmentManager.beginTransaction().detach(this).commitAllowingStateLoss()
    }

    override fun onAudioChanged(isMuted: Boolean) {
        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.muted_indicator)?.visibility = (if (isMuted) View.VISIBLE else View.GONE)
    }

    /**
     * A ratio above 1 means wider than tall. Example: 16:9 is about 1.78, so portrait uses
     * FIXED_WIDTH and landscape uses ZOOM. A 9:16 stream gets ZOOM in portrait and FIXED_HEIGHT
     * otherwise.
     */
    override fun onAspectRatioUpdated(targetAspectRatio: Float, naturalAspectRatio: Float, aspectRatioMismatch: Boolean) {
        if (context != null) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (targetAspectRatio > 1) playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    else playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
                else -> {
                    if (targetAspectRatio > 1) playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                }
            }
        } else {
            // Without a context the resources can't be read, so the non-portrait rules are used.
            if (targetAspectRatio > 1) playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        }
    }

    // Periodically reloads the stream on the main thread
    internal inner class ReconnectTask : TimerTask() {
        override fun run() {
            // run executes on the Timer's background thread, so the reload is posted to the main
            // looper, where the views and the player are touched.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { reloadVideo(false) }
        }
    }
}
