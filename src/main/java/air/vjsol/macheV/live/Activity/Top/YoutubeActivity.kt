/*
 * Plays one video, whose id comes from the "id" intent extra, in an embedded player, and closes
 * when the video ends or the close button is tapped. Full-screen mode and device orientation are
 * kept in step both ways. The player's full-screen callbacks request a landscape or portrait
 * orientation, while the orientation listener and onConfigurationChanged enter or leave full
 * screen when the device turns. System bars are hidden by mHidePart2Runnable, posted on
 * mHideHandler shortly after creation and again after each configuration or system-UI visibility
 * change. The orientation listener is enabled in onCreate and disabled in onDestroy.
 */
package air.vjsol.macheV.live.Activity.Top

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Listener.MyOrientationChangeListener
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.vjsol.macheV.live.android.R
import io.repro.android.Repro

class YoutubeActivity : BaseActivity() {

    /**
     * Created along with the activity on the main thread, so the posted hide runnable runs there
     * and may touch views.
     */
    private val mHideHandler = Handler()
    private var orientationListener: MyOrientationChangeListener? = null
    /**
     * In landscape it also hides the status bar and dims the bars with low profile. In portrait
     * the status bar stays and only the navigation bar is hidden. IMMERSIVE_STICKY lets a swipe
     * show the bars for a moment without clearing these flags.
     */
    private val mHidePart2Runnable = object : Runnable {
        @SuppressLint("InlinedApi")
        override fun run() {

            val conf = resources.configuration
            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                @Suppress("DEPRECATION")
                findViewById<RelativeLayout>(R.id.fullscreen_content).systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            } else {
                @Suppress("DEPRECATION")
                findViewById<RelativeLayout>(R.id.fullscreen_content).systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configureWindow()

        setContentView(air.vjsol.macheV.live.R.layout.activity_youtube)

        // A missing extra leaves videoId empty, and loadVideo is still called with it once the
        // player is ready.
        val extra = intent.getStringExtra("id")
        var videoId = ""
        if(extra != null) {
            videoId = extra
        }



        // Registers the player view as an observer, so it receives this activity's lifecycle
        // events.
        lifecycle.addObserver(findViewById<View>(R.id.youtube_player_view) as YouTubePlayerView)
        findViewById<YouTubePlayerView>(R.id.youtube_player_view).addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                super.onReady(youTubePlayer)
                // Starts playback at 0 seconds as soon as the player reports ready.
                youTubePlayer.loadVideo(videoId, 0f)
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState
            ) {
                super.onStateChange(youTubePlayer, state)
                // Finishing on ENDED means the activity lasts for exactly one playback.
                if(state == PlayerConstants.PlayerState.ENDED) {
                    finish()
                }
            }
        })


        findViewById<YouTubePlayerView>(R.id.youtube_player_view).addFullScreenListener(object :
            YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                // Entering full screen through the player forces sensor landscape, so the video
                // can be turned either way but not to portrait.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            override fun onYouTubePlayerExitFullScreen() {
                // Leaving full screen asks for portrait, following the user's rotation preference.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            }
        })

        findViewById<ImageButton>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        val decorView = window.decorView
        // Any change in system-bar visibility, such as a swipe that reveals the bars, schedules a
        // re-hide through hide().
        decorView.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
            override fun onSystemUiVisibilityChange(visibility: Int) {
                hide()
            }
        })


        // Acts only when system auto-rotate is on. Landscape enters full screen unless the player
        // is already full screen or the orientation is already SCREEN_ORIENTATION_USER. Portrait
        // leaves full screen. Both branches then set SCREEN_ORIENTATION_USER after the enter or
        // exit call, so it replaces the fixed orientation the full-screen listener asks for.
        orientationListener = object : MyOrientationChangeListener(applicationContext) {
            override fun onSimpleOrientationChanged(orientation: Int) {
                if (isRotationOn()) {
                    when (orientation) {
                        Configuration.ORIENTATION_LANDSCAPE -> if (!findViewById<YouTubePlayerView>(R.id.youtube_player_view).isFullScreen && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                            findViewById<YouTubePlayerView>(R.id.youtube_player_view).enterFullScreen()
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                        Configuration.ORIENTATION_PORTRAIT -> if (findViewById<YouTubePlayerView>(R.id.youtube_player_view).isFullScreen) {
                            findViewById<YouTubePlayerView>(R.id.youtube_player_view).exitFullScreen()
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                }
            }
        }
        orientationListener?.enable()



        hideOnStart()
        // Records an analytics event with Repro each time the activity is created.
        Repro.track("【タップ】Youtube動画視聴")
    }

    override fun onDestroy() {
        // Disabling the listener stops orientation callbacks, which look up views, once the
        // activity is being destroyed.
        orientationListener?.disable()
        orientationListener = null
        super.onDestroy()
    }


    /**
     * Re-syncs full screen with the current orientation and repositions the close button. Portrait
     * leaves full screen and uses a 35dp top margin. Landscape enters full screen and uses 15dp.
     * The right margin is always 10dp.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        hide()
        var topDp = 0
        val conf = resources.configuration
        if (conf.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            topDp = 35
            if(findViewById<YouTubePlayerView>(R.id.youtube_player_view).isFullScreen) {
                findViewById<YouTubePlayerView>(R.id.youtube_player_view).exitFullScreen()
            }
        }else {
            topDp = 15
            if(!findViewById<YouTubePlayerView>(R.id.youtube_player_view).isFullScreen) {
                findViewById<YouTubePlayerView>(R.id.youtube_player_view).enterFullScreen()
            }
        }


        // Converts dp to pixels for the current density. At density 2.0, 35dp becomes 70px, 15dp
        // becomes 30px and the 10dp right margin becomes 20px. toInt drops any fraction.
        val top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            topDp.toFloat(),
            resources.displayMetrics
        ).toInt()

        val right = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toInt()


        val btn = findViewById<ImageButton>(R.id.close)
        val params = btn.layoutParams as ViewGroup.MarginLayoutParams
        // Left and bottom margins are set to 0, replacing whatever the layout gave them.
        params.setMargins(0, top, right, 0)
        btn.setLayoutParams(params)
    }

    /**
     * Makes the status bar transparent and keeps the screen on while this window is visible. It
     * then sets the starting immersive flags on the decor view, before hideOnStart applies the
     * orientation-specific set.
     */
    private fun configureWindow() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT


        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if(Build.VERSION.SDK_INT >= 23) {

            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility.xor(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        // 0x80 has no public View constant
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or 0x80
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

    }




    /**
     * The one-second delay lets the bars stay visible briefly after a swipe or rotation before
     * they are hidden again.
     */
    fun hide() {
        // Delayed removal of status and navigation bar
        mHideHandler.postDelayed(mHidePart2Runnable, 1000)
    }

    /**
     * Uses a shorter 100 ms delay, called once from onCreate after setContentView, so
     * fullscreen_content exists when the runnable looks it up.
     */
    private fun hideOnStart() {
        mHideHandler.postDelayed(mHidePart2Runnable, 100)
    }

    /**
     * Reads the system auto-rotate setting, where 1 means on. A missing setting falls back to 0,
     * which is treated as off.
     */
    private fun isRotationOn(): Boolean {
        return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

}
