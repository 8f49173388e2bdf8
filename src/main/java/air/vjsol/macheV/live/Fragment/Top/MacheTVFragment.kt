/*
 * Shows a paged two-column grid of videos fetched through the app's Volley helper, and auto-plays
 * the first video of page one muted in an embedded YouTube player header. The refresh gesture,
 * onResume, pageMoved and the scroll listener all load data through requestArchivePage, and the
 * shared requesting flag allows only one request at a time. Page one replaces the list and
 * rebuilds the header, later pages are appended, and a page with fewer than 10 items stops further
 * paging. The player becomes ready asynchronously, so loadVideo holds a video id until onReady
 * runs. After a video activity is opened, pauseForActivity makes onResume restart the header video
 * instead of reloading the list.
 */
package air.vjsol.macheV.live.Fragment.Top

import air.vjsol.macheV.live.Activity.Top.YoutubeActivity
import air.vjsol.macheV.live.Adapters.MacheTVAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Top.MacheTVModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.R

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.util.ArrayList

import org.json.JSONObject

class MacheTVFragment: Fragment(), SwipeRefreshLayout.OnRefreshListener, MacheTVAdapter.MacheTVCallback {

    /**
     * Set in onReady and cleared in onDestroyView; while it is null every safe call on it does
     * nothing.
     */
    private var player: YouTubePlayer? = null
    /**
     * Together with unloadedVideoId this holds a video requested before the player was ready;
     * loadVideo sets both and clears them once the id reaches the player.
     */
    private var loadVideoOnReady: Boolean = false
    private var unloadedVideoId: String = ""
    /**
     * Playback position in seconds, updated by onCurrentSecond and passed to loadVideo as the
     * start offset; loading(true) resets it to 0 so a fresh page one starts from the beginning.
     */
    private var time: Float = 0.0f
    /**
     * Guards requestArchivePage against overlapping requests; both the finish and the error
     * callback clear it.
     */
    private var requesting: Boolean = false
    /**
     * Last page that loaded successfully; the scroll listener asks for lastPage + 1.
     */
    private var lastPage: Int = 1
    private var adapter: MacheTVAdapter? = null
    /**
     * Set when a video activity is launched, so the next onResume replays the header from 0
     * instead of requesting page one again.
     */
    private var pauseForActivity: Boolean = false
    /**
     * Becomes true once a page returns fewer than 10 items, which the scroll listener treats as
     * the end of the list.
     */
    private var stopPagination: Boolean = false
    private var lastItemCount: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mache_tv, container, false)

        // Created before initRecycler so the recycler receives a non-null adapter; item clicks
        // come back to this fragment through MacheTVCallback.
        this.adapter = MacheTVAdapter(this)

        view.findViewById<SwipeRefreshLayout>(R.id.pull_hook).setOnRefreshListener(this)

        initRecycler(view)

        initPlayerView(view)

        return view
    }

    private fun initPlayerView(view: View?) {
        val playerView = view?.findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        if (playerView == null)
            return

        playerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {

                super.onReady(youTubePlayer)

                // The player is stored before loadVideo runs, so the pending id goes straight to
                // the player instead of being held again.
                this@MacheTVFragment.player = youTubePlayer

                if (loadVideoOnReady) {
                    loadVideo(unloadedVideoId)
                }
                // Installs the mute toggle again with its local state reset to muted, which
                // matches the mute that loadVideo applies.
                setMuteClickListener()
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                super.onStateChange(youTubePlayer, state)

                // The thumbnail covers the player once playback ends and is hidden while the video
                // plays; other states leave it unchanged.
                when (state) {
                    PlayerConstants.PlayerState.ENDED -> {
                        view?.findViewById<SimpleDraweeView>(R.id.thumbnail)?.visibility = View.VISIBLE
                    }
                    PlayerConstants.PlayerState.PLAYING -> {
                        view?.findViewById<SimpleDraweeView>(R.id.thumbnail)?.visibility = View.GONE
                    }
                }
            }

            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                super.onCurrentSecond(youTubePlayer, second)
                time = second
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the video activity: rewind and replay the header video without
        // fetching, then clear the flag so later resumes reload page one.
        if (pauseForActivity) {
            this.player?.seekTo(0f)
            this.player?.play()
            pauseForActivity = false
            return
        }
        requestArchivePage(1)
    }

    /**
     * Becoming visible reloads page one, and loading(true) then pauses and hides the player;
     * becoming hidden only pauses playback.
     */
    fun pageMoved(isVisible: Boolean) {
        if (isVisible) {
            requestArchivePage(1)
        }
        else {
            player?.pause()
        }
    }

    private fun initRecycler(view: View) {

        // GridLayoutManager extends LinearLayoutManager, which is why the cast inside the scroll
        // listener holds.
        val layoutManager = GridLayoutManager(this.activity, 2, GridLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler).layoutManager = layoutManager

        view.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler).adapter = adapter

        view.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = view.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler).layoutManager as LinearLayoutManager

                // Skipped while a request is running; otherwise, with 20 items, the last fully
                // visible position must reach 19 (itemCount - 1) before page lastPage + 1 is
                // requested.
                if (!this@MacheTVFragment.requesting) {

                    // Load the next page once the last item is fully visible
                    val last = layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
                    val numItems = adapter?.itemCount?.minus(1) ?: 0
                    if ((layoutManager != null) && (last == numItems) && !stopPagination) {
                        requestArchivePage(lastPage + 1)
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        requestArchivePage(1)
    }

    override fun onPause() {
        super.onPause()
        this.player?.pause()
    }


    /**
     * REORDER_TO_FRONT brings an existing YoutubeActivity instance forward instead of stacking a
     * new one; the flag set afterwards makes onResume replay the header.
     */
    override fun onItemClicked(id: String) {
        val i = Intent(activity, YoutubeActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        i.putExtra("id", id)
        activity?.startActivity(i)
        pauseForActivity = true
    }

    private fun requestArchivePage(page: Int) {

        // A second request while one is running is dropped, but the refresh spinner is turned off
        // so a pull-to-refresh does not spin forever.
        if (requesting) {
            view?.findViewById<SwipeRefreshLayout>(R.id.pull_hook)?.isRefreshing = false
            return
        }

        // Page one pauses the player and hides the screen behind the swipe spinner; later pages
        // only show the bottom progress bar.
        loading(page == 1)

        requesting = true
        MainApplication.volleyRequestHelper.getArchivePage(page, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {

                val list: ArrayList<MacheTVModel> = this@MacheTVFragment.model.createArrayVideos(result)
                // Page one replaces the list, rebuilds the header from its first item and scrolls
                // to the top; any other page is appended.
                if (page==1) {
                    initHeader(list)
                    adapter?.setList(list)
                    view?.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler)?.scrollToPosition(0)
                }
                else adapter?.addList(list)

                // With a threshold of 10, a page of 9 items ends paging, while a page of 10 or
                // more keeps it open.
                this@MacheTVFragment.stopPagination = list.size < 10

                this@MacheTVFragment.lastItemCount = adapter?.itemCount ?: 1

                showOrHideViews()

                // lastPage only advances on success, so if page 3 fails, lastPage stays at 2 and
                // the next scroll to the end asks for page 3 again.
                lastPage = page
                view?.findViewById<SwipeRefreshLayout>(R.id.pull_hook)?.isRefreshing = false

                requesting = false

            }

            // On error the current list is kept; showOrHideViews shows the empty message only if
            // the adapter holds no items.
            override fun error(error_code: String, errorMessage: String) {
                view?.findViewById<SwipeRefreshLayout>(R.id.pull_hook)?.isRefreshing = false

                requesting = false

                showOrHideViews()
            }
        })
    }

    /**
     * Used only to parse the JSON result in requestArchivePage.
     */
    private var model: MacheTVModel = MacheTVModel()

    private fun loading(loading: Boolean) {

        if (loading) {
            time = 0f
            player?.pause()
            view?.findViewById<YouTubePlayerView>(R.id.youtube_player_view)?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.player_controls)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.no_videos)?.visibility = View.GONE
            view?.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler)?.visibility = View.INVISIBLE
            view?.findViewById<SwipeRefreshLayout>(R.id.pull_hook)?.isRefreshing = true
        }
        else view?.findViewById<ProgressBar>(R.id.video_request_progress)?.visibility = View.VISIBLE
    }

    private fun showOrHideViews() {

        // An empty adapter swaps the grid for the no_videos panel; in both cases the bottom
        // progress bar is hidden.
        val isPopulated = (adapter?.itemCount ?: 0) > 0

        view?.findViewById<RecyclerViewEmptySupport>(R.id.youtube_recycler)?.visibility = if (isPopulated) View.VISIBLE else View.INVISIBLE
        view?.findViewById<LinearLayout>(R.id.no_videos)?.visibility = if (isPopulated) View.GONE else View.VISIBLE
        view?.findViewById<ProgressBar>(R.id.video_request_progress)?.visibility = View.GONE
    }

    private fun initHeader(videos: ArrayList<MacheTVModel>) {

        // An empty page one leaves the header hidden, because loading(true) already hid the player
        // and its controls.
        if (!(videos.size > 0)) return

        val header = videos[0]

        view?.findViewById<TextView>(R.id.video_header_title)?.text = header.title

        // The thumbnail is decoded at 200 by 200, and setOldController lets Fresco reuse the
        // controller already attached to the view.
        val request = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(header.thumbnail))
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()

        val controller1 = Fresco.newDraweeControllerBuilder()
                .setOldController(view?.findViewById<SimpleDraweeView>(R.id.thumbnail)?.controller)
                .setImageRequest(request)
                .build()

        view?.findViewById<SimpleDraweeView>(R.id.thumbnail)?.controller = controller1

        // The player's built-in UI is hidden; the fragment's player_controls overlay and the
        // clicker view take its place.
        view?.findViewById<YouTubePlayerView>(R.id.youtube_player_view)?.playerUiController?.showUi(false)

        loadVideo(header.videoId)

        // Tapping the header opens the same video activity that a grid item opens.
        view?.findViewById<View>(R.id.clicker)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                this@MacheTVFragment.onItemClicked(header.videoId)
            }
        })

        view?.findViewById<YouTubePlayerView>(R.id.youtube_player_view)?.visibility = View.VISIBLE
        view?.findViewById<RelativeLayout>(R.id.player_controls)?.visibility = View.VISIBLE
    }

    private fun loadVideo(videoId: String) {


        // With a ready player, the video starts at time, is muted, and the mic icon and mute
        // toggle are reset to match; any held id is cleared.
        if (this.player != null) {
            this.player?.loadVideo(videoId, time)
            view?.findViewById<SimpleDraweeView>(R.id.thumbnail)?.visibility = View.GONE
            this.player?.mute()
            view?.findViewById<ImageView>(R.id.img_opt_mic)?.setImageResource(R.drawable.microphone_off)
            setMuteClickListener()
            loadVideoOnReady = false
            unloadedVideoId = ""
            return
        }

        // Player not ready yet: remember the video and load it in onReady
        loadVideoOnReady = true
        unloadedVideoId = videoId
    }

    private fun setMuteClickListener() {

        // The listener captures muted, so each call starts a fresh toggle in the muted state; this
        // is why loadVideo installs the listener again after muting.
        var muted = true

        view?.findViewById<CardView>(R.id.mute)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                if (muted) {
                    player?.unMute()
                    view?.findViewById<ImageView>(R.id.img_opt_mic)?.setImageResource(R.drawable.microphone_on)
                }
                else {
                    player?.mute()
                    view?.findViewById<ImageView>(R.id.img_opt_mic)?.setImageResource(R.drawable.microphone_off)
                }
                muted = !muted
            }
        })
    }

    /**
     * Once the view is gone the player reference is dropped, so later calls on it do nothing and
     * loadVideo holds its id for the next onReady.
     */
    override fun onDestroyView() {

        this.player = null

        super.onDestroyView()
    }
}
