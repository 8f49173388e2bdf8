/*
 * Runs the broadcaster's live-stream screen: a Wowza GoCoder camera preview and RTMP-style push, a
 * socket.io chat connection, and a three-page pager of fragments, all driven by
 * BroadcasterController callbacks. onCreate configures the window, initialises the SDK and creates
 * the camera view. onResume hands the intent extras to the controller, binds camera and audio
 * devices and starts the preview. The controller later calls startSocket and startVideo;
 * startVideo fills the stream config and restarts the preview, and each preview start or SDK idle
 * status posts delayReconnection, which calls startBroadcast. The flags videoStarted,
 * broadcastStarted and broadcastStopped gate that loop, and onPause and onDestroy end it by
 * calling stopBroadcast.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.ServiceDeniedActivity
import air.vjsol.macheV.live.Adapters.Top.SectionsPagerAdapter
import air.vjsol.macheV.live.Constants
import air.vjsol.macheV.live.Controller.Broadcaster.BroadcasterController
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentBrightnessAdjustment
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentBroadcasterMiddle
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentUserList
import air.vjsol.macheV.live.Fragment.Common.FragmentBlockedUsers
import air.vjsol.macheV.live.Fragment.Common.FragmentRoomRight
import air.vjsol.macheV.live.Interface.KeyboardHeightObserver
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.NetworkHelper.Socket
import air.vjsol.macheV.live.Utility.Animation.GiftingAnimationHelper
import air.vjsol.macheV.live.Utility.KeyboardHeightProvider
import air.vjsol.macheV.live.Utility.KeyboardUtils
import air.vjsol.macheV.live.Utility.Utility

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jgabrielfreitas.core.BlurImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.vjsol.macheV.live.android.R
import com.wowza.gocoder.sdk.api.WowzaGoCoder
import com.wowza.gocoder.sdk.api.broadcast.WOWZBroadcast
import com.wowza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig
import com.wowza.gocoder.sdk.api.devices.WOWZAudioDevice
import com.wowza.gocoder.sdk.api.devices.WOWZCamera
import com.wowza.gocoder.sdk.api.devices.WOWZCameraView
import com.wowza.gocoder.sdk.api.errors.WOWZError
import com.wowza.gocoder.sdk.api.geometry.WOWZSize
import com.wowza.gocoder.sdk.api.graphics.WOWZColor
import com.wowza.gocoder.sdk.api.logging.WOWZLog
import com.wowza.gocoder.sdk.api.status.WOWZStatus
import com.wowza.gocoder.sdk.api.status.WOWZStatusCallback

import io.repro.android.Repro
import io.socket.emitter.Emitter

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_braodcast2.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the keyboard, socket, controller, camera-preview and SDK-status callbacks itself, so
 * every event from those sources arrives in this one instance and shares its fields.
 */
class BroadcastActivity2 : BaseActivity(), KeyboardHeightObserver, Socket.ConnectionListener, BroadcasterController.BroadcastCallbacks, WOWZCameraView.PreviewStatusListener, WOWZStatusCallback {

    /**
     * Holds only the most recently shown dialog, because each show method overwrites it;
     * isDialogDismiss, onKeyDown and onDestroy see just that one.
     */
    private var localDialog:Dialog? = null
    /**
     * Created in initializeGoCoderView and added to video_frame_layout in a posted task; set to
     * null in onDestroy, after which the safe calls here become no-ops.
     */
    private var cameraView: WOWZCameraView? = null

    private var goCoderBroadcaster: WOWZBroadcast? = null
    /**
     * Assigned in onCreate and replaced in initGoCoderDevices, so the device that is actually
     * streamed is the later one; stopBroadcast and toggleMuteIndicator use whichever is current.
     */
    private lateinit var audioDevice: WOWZAudioDevice
    private lateinit var audioManager: BroadcastAudioManager
    /**
     * Filled in stages: initGoCoderDevices sets the audio and video sources, and startVideo sets
     * host, stream and encoder values; startBroadcast validates it before each start.
     */
    private lateinit var goCoderConfig: WOWZBroadcastConfig

    /**
     * Set by startVideo and setDynamicViews; when true the camera view is made transparent, and
     * its video is paused whenever the preview starts or the SDK reports state 1.
     */
    private var mIsRadio: Boolean = false
    /**
     * Becomes true only after the camera view reports at least one camera, so onResume retries
     * device setup until a camera is found.
     */
    private var wzInitialized: Boolean = false

    private lateinit var giftingAnimationHelper: GiftingAnimationHelper

    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    /**
     * Updated from keyboard height; while true, mHidePart2Runnable leaves the system bars alone so
     * they do not fight the soft keyboard.
     */
    private var keyboardShown: Boolean = false

    /**
     * Platform camera that setBrightness edits; stays null until setCamera runs, and while it is
     * null setBrightness changes nothing.
     */
    private var mCamera: Camera? = null

    /*
     * FRAGMENTS
     */
    private var fragment: Fragment? = null
    /**
     * Registered by setFragmentKeyboardListener; receives chat logs, joins, block changes, user
     * count and keyboard height, and every call to it is null-safe, so events that arrive before
     * registration are dropped.
     */
    internal var fragmentListener: FragmentListener? = null

    private var fragmentUserListListener: FragmentUserListListener? = null

    /**
     * Receives user-list data pushed from setUserCount, setUserList and removeChatsForMember.
     */
    interface FragmentUserListListener {
        fun setUserCount(count: Int)
        fun setUserList(userList: ArrayList<BlockListModel>)
        fun removeUser(id: String)
    }

    /**
     * Registered by setGiftingLogsListener and fed by the controller's setGiftingLogs callback.
     */
    private var fragmentGiftingLogsListener: FragmentGiftingLogsListener? = null

    interface FragmentGiftingLogsListener {
        fun setGiftingLogs(list: JSONArray)
    }

    /**
     * Registered by setTalentRankingListener; cleared by passing null or in onDestroy.
     */
    private var fragmentTalentListener: FragmentTalentRankingListener? = null

    interface FragmentTalentRankingListener {
        fun setTalentRanking(list: JSONArray)
    }

    /**
     * Registered by setUserRankingListener and fed by the controller's setUserRanking callback.
     */
    private var fragmentUserListener: FragmentUserListener? = null

    interface FragmentUserListener {
        fun setUserRanking(list: JSONArray)
    }

    /**
     * Contract for the comment-page fragment; the activity forwards socket and controller events
     * through it on the main thread.
     */
    interface FragmentListener {
        fun setDynamicViews(eventName: String, memo: String, isRadio: Boolean)
        fun removeChatsForMember(id:String)
        fun unblockChatsForMember(id: String)
        fun setBlockList(blockList: ArrayList<BlockListModel>)
        fun setChatLogs(chatLogs: JSONArray)
        fun addChatLogs(chatLogs: JSONArray)
        fun someOneJoined(someone: JSONObject)
        fun onKeyboardHeightChanged(height: Int, orientation: Int)
        fun startTimer()
        fun setUserCount(count: String)
    }

    /**
     * Both lists are replaced by reference in setUserList and setBlockList, and the getters hand
     * out the same instances, not copies.
     */
    private var userList: ArrayList<BlockListModel> = ArrayList()
    private var blocklist: ArrayList<BlockListModel> = ArrayList()

    /**
     * Built during field initialisation, before onCreate, with this activity as its callback
     * target.
     */
    internal var controller: BroadcasterController = BroadcasterController(this)
    internal val dialogUtils = DialogBroadcasts(this)
    /**
     * Set in startSocket before the socket opens; onConnect sends it with joinVCR on every
     * connect.
     */
    private var chatRoomId = ""

    /**
     * Set by stopBroadcast and cleared in onResume; delayReconnection restarts the stream only
     * while it is false.
     */
    private var broadcastStopped: Boolean = false
    /**
     * Guards startBroadcast against starting twice; cleared by delayReconnection just before each
     * attempt and by stopBroadcast when it ends an active stream.
     */
    private var broadcastStarted: Boolean = false
    /**
     * Set once in startVideo and never cleared here, so later preview starts and reconnects all
     * try to resume streaming.
     */
    private var videoStarted: Boolean = false
    /**
     * From the allowPortrait intent extra; false when there are no extras.
     */
    private var allowPortrait: Boolean = false

    /**
     * Looping empty sound player
     */
    private var emptySound: MediaPlayer? = null

    /**
     * Runs mHidePart2Runnable for hide and hideOnStart; all its callbacks are removed in
     * onDestroy.
     */
    private val mHideHandler = Handler()
    /**
     * Chooses flags by orientation: landscape also sets FULLSCREEN and LOW_PROFILE to hide the
     * status bar, while portrait only hides the navigation bar.
     */
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        if (!keyboardShown) {
            val resources = resources
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val fullscreenContentControls = findViewById<RelativeLayout>(R.id.fullscreen_content)
                fullscreenContentControls.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
            } else {
                val fullscreenContentControls = findViewById<RelativeLayout>(R.id.fullscreen_content)
                fullscreenContentControls.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
    }

    /**
     * Holds only the timer that hides the notification; showNotification clears it first so an
     * older timer cannot hide a newer message early.
     */
    private val notificationHandler = Handler()

    /**
     * Main-looper handler used to move socket callbacks onto the UI thread and to delay the
     * orientation unlock.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds only delayReconnection; every caller removes the pending copy before posting, so a
     * burst of triggers becomes one attempt.
     */
    private val reconHandler = Handler(Looper.getMainLooper())
    /**
     * Clears broadcastStarted first so startBroadcast's guard lets the retry through. Example: the
     * preview starts and posts this with a 100 ms delay, then SDK idle reposts it with 200 ms, and
     * one attempt runs 200 ms after the last trigger.
     */
    private val delayReconnection: Runnable = Runnable {
        broadcastStarted = false
        if (!broadcastStopped) {
            startBroadcast()
        }
    }
    /**
     * Delays the disconnection handling in showDialogDisconnection by one second.
     */
    private val netConHandler = Handler()
    private val socket = Socket()

    /*-------------LIFECYCLE-------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets the static disconnection flag; a flag left set by an earlier instance would
        // otherwise block the close dialog and onResume here.
        isDisconnectionOn = false

        // Window flags are applied before setContentView inflates the layout.
        configureWindow()

        val intent = intent
        val extras = intent.extras
        //KEEP THE PREVIOUS CAMERA DIRECTION IF ALREADY SET
        if (CAMERA_DIRECTION == -1) {
            // CAMERA_DIRECTION is static, so only the first instance reads the extra, and a
            // recreated activity keeps the last camera chosen by switchCamera; a missing extra
            // gives 1.
            CAMERA_DIRECTION = if (extras != null) extras.getInt("camera_direction", 1) else 1
        }
        allowPortrait = extras != null && extras.getBoolean("allowPortrait", false)

        //INITIALIZE ORIENTATION
        if(allowPortrait){
            // Locks to the current orientation family, so the sensor can flip the screen but
            // cannot switch between portrait and landscape; onWZCameraPreviewStarted unlocks it
            // 500 ms after the preview starts.
            if(!videoStarted) {
                val resources = resources
                requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
        } else {
            // Without allowPortrait the screen stays in landscape, and nothing shown here unlocks
            // it.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        setContentView(air.vjsol.macheV.live.R.layout.activity_braodcast2)

        // The synthetic view properties are only valid after setContentView.
        giftingAnimationHelper = GiftingAnimationHelper(gifting_inflater, sliding_inflater, this, null, true)

        // The looping silent sound is stopped again by initializeGoCoderView later in this method,
        // so it plays only between these two calls.
        startEmptySound()
        audioManager = BroadcastAudioManager(this)
        // The SDK is initialised before the broadcaster, audio device and config objects are
        // created.
        WowzaGoCoder.init(this, "GOSK-XXXX-XXXX-XXXX-XXXX-XXXX")
        goCoderBroadcaster = WOWZBroadcast()
        audioDevice = WOWZAudioDevice()
        // Starts paused if the app's saved mute state is on; initGoCoderDevices later builds a new
        // device with the same state.
        audioDevice.setAudioPaused(MainApplication.appData.isMuted())
        // Create a data object to manage configuration info for our GoCoder broadcaster
        goCoderConfig = WOWZBroadcastConfig()
        // Creates the camera view and schedules adding it to the layout; initViews then wires the
        // remaining views.
        initializeGoCoderView()
        initViews()
    }

    private fun configureWindow(){
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Create a KeyboardHeightProvider to listen in keyboard events
        keyboardHeightProvider = KeyboardHeightProvider(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT

        //Set screen to not turn off
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= 23) {
            // xor flips the current light-status-bar flag rather than setting it.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Immersive sticky with hidden navigation
        window.decorView.systemUiVisibility = 4994
    }

    fun initViews() {
        muted_indicator.visibility = if(MainApplication.appData.isMuted()) View.VISIBLE else View.GONE
        // Page 0 is a blank Fragment for the unobstructed view, page 1 is the comment UI and page
        // 2 the rankings; selecting page 1 opens on comments.
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(Fragment(), "Full")
        adapter.addFragment(FragmentBroadcasterMiddle(), "Comment")
        adapter.addFragment(FragmentRoomRight(), "Ranks")
        view_pager.adapter = adapter
        view_pager.currentItem = 1
        // Any scroll-state change, even one that starts and ends on the same page, closes the
        // keyboard and closes the brightness panel if it is the tracked fragment.
        view_pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private val keyboardUtils: KeyboardUtils = KeyboardUtils(this@BroadcastActivity2)
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                keyboardUtils.closeKeyboard(window)
                if(fragment != null){
                    if(fragment is FragmentBrightnessAdjustment){
                        closeFragment()
                    }
                }
            }
        })

        // tap_interceptor catches taps only while the notification is visible; otherwise taps pass
        // through to the views below it.
        tap_interceptor.isClickable = false
        tap_interceptor.setOnClickListener {
            notification_text.visibility = View.GONE
        }
        // Recomputed after every layout pass, so the interceptor follows visibility changes made
        // by showNotification and its timer.
        notification_text.viewTreeObserver.addOnGlobalLayoutListener {
            tap_interceptor.isClickable = notification_text.visibility == View.VISIBLE
        }
        // Whenever the system bars come back, for example after a swipe, they are hidden again
        // after UI_ANIMATION_DELAY.
        window.decorView.setOnSystemUiVisibilityChangeListener { _ -> hide() }
        hideOnStart()
        initKeyboardListener()
    }

    /**
     * Each call adds another delayed post without removing earlier ones; the runnable only sets
     * flags, so running it again gives the same result.
     */
    fun hide() {
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY)
    }

    /**
     * Same runnable with a 100 ms delay, used right after startup and after a dialog is shown.
     */
    internal fun hideOnStart() {
        mHideHandler.postDelayed(mHidePart2Runnable, 100)
    }

    private fun initKeyboardListener() {
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider!!.setKeyboardHeightObserver(this)
        }

        // Posting on the root view defers start until the view is attached, so the provider has a
        // window to measure against.
        findViewById<View>(R.id.fullscreen_content).post {
            keyboardHeightProvider?.start()
        }
    }

    /**
     * The height goes to the fragment first so it can reposition its input; a height of 0 means
     * the keyboard closed, so the comment box loses focus and the bars are hidden again.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        if(fragmentListener != null){
            fragmentListener!!.onKeyboardHeightChanged(height, orientation)
        }
        keyboardShown = height > 0
        if(!keyboardShown) {
            et_comment.clearFocus()
            hide()
        }
    }

    /**
     * Every pause ends the stream and releases the camera; onResume restarts the preview, and the
     * preview-start callback schedules the stream again.
     */
    override fun onPause() {
        super.onPause()
        stopBroadcast()
    }

    /**
     * Stops the broadcast before the controller is told of destruction and the socket is closed,
     * then removes every handler callback so delayed reconnects, hides and notification timers
     * cannot run against destroyed views.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider!!.close()
            keyboardHeightProvider = null
        }
        audioManager.releaseReceiver()
        controller.stopTimer()
        stopBroadcast()
        controller.activityDestroyed()
        removeSocketCustomListeners()
        socket.closeSocket()

        // Dismisses a showing dialog so its window does not outlive the activity.
        if ((localDialog != null) && localDialog!!.isShowing){
            localDialog?.dismiss()
        }
        // Detaching the status callback keeps SDK status events from reaching this destroyed
        // instance.
        if (goCoderBroadcaster != null) goCoderBroadcaster!!.statusCallback = null
        goCoderBroadcaster = null
        cameraView = null
        handler.removeCallbacksAndMessages(null)
        mHideHandler.removeCallbacksAndMessages(null)
        netConHandler.removeCallbacksAndMessages(null)
        notificationHandler.removeCallbacksAndMessages(null)
        reconHandler.removeCallbacksAndMessages(null)
        cameraView?.setPreviewStatusListener(null)
        fragmentUserListListener = null
        fragmentGiftingLogsListener = null
        fragmentTalentListener = null
        fragmentUserListener = null
        fragmentListener = null
    }

    /*-----------LIFECYCLE END--------------*/

    /*----------FRAGMENT LISTENERS-----------*/
    fun setFragmentKeyboardListener(listener: FragmentBroadcasterMiddle) {
        // Takes the concrete comment fragment, which must implement FragmentListener for this
        // assignment to compile.
        fragmentListener = listener
    }

    /**
     * The nullable parameter lets a fragment unregister by passing null.
     */
    fun setTalentRankingListener(listener: FragmentTalentRankingListener?){
        fragmentTalentListener = listener
    }

    fun setGiftingLogsListener(listener: FragmentGiftingLogsListener){
        fragmentGiftingLogsListener = listener
    }

    fun setUserRankingListener(listener: FragmentUserListener?){
        fragmentUserListener = listener
    }

    fun setUserListListener(listener: FragmentUserListListener?){
        fragmentUserListListener = listener
    }

    /**
     * Returns the live list that setBlockList last stored.
     */
    fun getBlockList(): ArrayList<BlockListModel>{
        return blocklist
    }

    fun getUserList(): ArrayList<BlockListModel>{
        return userList
    }

    /**
     * Passing true makes the controller's setBlockList callback open FragmentBlockedUsers;
     * onResume passes false only to refresh the data.
     */
    fun showBlockedUsers(){
        controller.requestBlockedList(true)
    }

    /**
     * Passing true makes setUserList open FragmentUserList instead of just updating it.
     */
    fun showUserList(){
        controller.requestUserList(true)
    }

    fun unblockUser(id: String){
        controller.requestUnblockUser(id)
    }

    /**
     * Acts as a toggle: it opens the brightness panel when no fragment is tracked and otherwise
     * closes the tracked one.
     */
    fun showAdjustBrightness(){
        if (fragment == null) {
            initBrightnessFragment()
        } else {
            closeFragment()
        }
    }

    private fun initBrightnessFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                air.vjsol.macheV.live.R.anim.slide_in_up,
                air.vjsol.macheV.live.R.anim.slide_in_down,
                air.vjsol.macheV.live.R.anim.slide_out_down,
                air.vjsol.macheV.live.R.anim.slide_out_up)
        // Stored so showAdjustBrightness, the pager listener and closeFragment can find and close
        // it.
        fragment = FragmentBrightnessAdjustment()
        // Not added to the back stack, so the back key cannot pop it; onKeyDown handles back on
        // its own anyway.
        transaction.replace(air.vjsol.macheV.live.R.id.slide_up_layout, fragment!!).disallowAddToBackStack().commit()
        val slideUpLayout = findViewById<FrameLayout>(air.vjsol.macheV.live.R.id.slide_up_layout)
        // The container is made visible here because onResume sets it invisible whenever no
        // fragment is tracked.
        slideUpLayout.visibility = View.VISIBLE
    }

    /**
     * Unlike initBrightnessFragment, it does not store the fragment in the fragment field, so
     * showAdjustBrightness and closeFragment do not see it.
     */
    private fun commitFragmentWithAnimation(fragment: Fragment){
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                air.vjsol.macheV.live.R.anim.slide_in_up,
                air.vjsol.macheV.live.R.anim.slide_in_down,
                air.vjsol.macheV.live.R.anim.slide_out_down,
                air.vjsol.macheV.live.R.anim.slide_out_up)
        transaction.replace(air.vjsol.macheV.live.R.id.slide_up_layout, fragment)
                .disallowAddToBackStack()
                .commit()
        findViewById<FrameLayout>(air.vjsol.macheV.live.R.id.slide_up_layout).visibility = View.VISIBLE
    }

    /**
     * Detaches the tracked fragment and forgets it; commitAllowingStateLoss does not throw when
     * the activity's state has already been saved. The container's visibility is left as it is.
     */
    fun closeFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                air.vjsol.macheV.live.R.anim.slide_in_up,
                air.vjsol.macheV.live.R.anim.slide_in_down,
                air.vjsol.macheV.live.R.anim.slide_out_down,
                air.vjsol.macheV.live.R.anim.slide_out_up)
        if (fragment != null) {
            transaction.detach(fragment!!).disallowAddToBackStack().commitAllowingStateLoss()
        }
        fragment = null
    }

    /**
     * Example: two calls one second apart show the second message for a full 3 seconds, because
     * the first timer is removed before the new one is posted.
     */
    fun showNotification(message: String) {
        notificationHandler.removeCallbacksAndMessages(null)
        val tv = findViewById<TextView>(R.id.notification_text)
        tv.text = message
        tv.visibility = View.VISIBLE
        notificationHandler.postDelayed({ findViewById<TextView>(R.id.notification_text).visibility = View.GONE }, 3000)
    }

    /*---------------DIALOGS-------------------*/

    /*
    * CLOSE DIALOG
    */

    fun closePressed() {
        showDialogClose()
    }

    /**
     * True when no dialog was ever shown or the last one is no longer showing.
     */
    fun isDialogDismiss(): Boolean{
        return if (localDialog == null) true else !localDialog!!.isShowing
    }

    private fun showDialogClose() {
        // While a disconnection is being handled, the close dialog is suppressed.
        if(isDisconnectionOn) return
        val msgConfirmStop = this@BroadcastActivity2.getString(air.vjsol.macheV.live.R.string.txt_confirm_stop)
        localDialog = dialogUtils.showDialogBroadcast(msgConfirmStop, true)
        val tvConfirm = localDialog?.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)

        localDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this, air.vjsol.macheV.live.R.color.transparent))

        // Confirming asks the server to stop, stops the timer, dismisses the dialog, then lets the
        // controller decide on a review prompt.
        tvConfirm?.setOnClickListener {
            controller.requestStopBroadcast()
            controller.stopTimer()
            localDialog?.dismiss()
            controller.requestCheckForReview(this)
        }

        showLocalDialog()
    }

    /*
     * FORCE END BROADCAST DIALOG
     */

    private fun showDialogForceEnd(msgForceEnd: String) {
        // The cancel button is hidden, so the only way out is confirm, which dismisses the dialog
        // and runs the review check; the stream was already stopped by endViewing.
        localDialog = dialogUtils.showDialogBroadcast(msgForceEnd, false)
        val tvConfirm = localDialog?.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)

        localDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this, air.vjsol.macheV.live.R.color.transparent))
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE

        tvConfirm?.setOnClickListener {
            localDialog?.dismiss()
            controller.requestCheckForReview(this)
        }

        showLocalDialog()
    }

    /*
    * BLOCK USER DIALOG
    */
    fun showDialogBlockUser(id: String, imgUrl: String, name: String){
        // On confirm the notification shows at once, before the controller's block request has any
        // result.
        localDialog = dialogUtils.showBlockDialog(imgUrl, name)
        val tvConfirm = localDialog?.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)
        tvConfirm?.setOnClickListener {
            showNotification("ブロックしました")
            controller.requestBlockUser(id)
            localDialog?.dismiss()
        }
        showLocalDialog()
    }

    private fun showDialogDisconnection() {
        // Returns early if the no-internet dialog flag is set or the disconnection dialog is
        // already showing.
        if (noInternetDialogOn) return //NO INTERNET DIALOG TAKES PRIORITY
        if(disconnectionDialog != null){
            if(disconnectionDialog!!.isShowing) {
                return
            }
        }

        // After one second, unless the activity is finishing, it raises the static flag and
        // force-stops the broadcast.
        netConHandler.postDelayed({
            if (!isFinishing) {
                // Static; set true here and cleared when a new instance is created. It blocks the
                // close dialog and onResume until then.
                isDisconnectionOn = true
                forceStopBroadcast()
            }
        }, 1000)
    }

    private fun showLocalDialog() {
        // A dialog shown while the activity is finishing would have no valid window token, so show
        // is skipped then.
        if (!isFinishing)
            localDialog?.show()

        // After 100 ms the system UI is hidden on the dialog's own window as well, then the
        // activity's bars are hidden again.
        Handler().postDelayed({
            if(localDialog != null){
                Utility.hideSystemUI(localDialog!!.window)
            }
        }, 100)

        hideOnStart()
    }

    /*
    * SOCKET IMPLEMENTATIONS
    */

    override fun onConnect() {
        Log.d("[MV_SOCKET]", "onConnect")
        // Joins the chat room on every connect, including reconnects, using the id stored by
        // startSocket.
        socket.emit("joinVCR", chatRoomId)
    }

    override fun onReconnect() {
        Log.d("[MV_SOCKET]", "onReconnect")
    }

    override fun onError() {
        Log.d("[MV_SOCKET]", "onError")
    }

    override fun onDisconnect() {
        Log.d("[MV_SOCKET]", "onDisconnect")
    }

    private fun setSocketCustomListeners(){
        // Chat and join events are posted to the main handler before they reach the fragment; the
        // gift and review-end handlers below run on the socket's calling thread.
        socket.addCustomEventListener("socketChats", Emitter.Listener { args ->
            if(args.isEmpty()) return@Listener
            val chat = args[0] as JSONObject
            // A single chat is wrapped in a one-element array so addChatLogs can serve both
            // batches and single messages.
            handler.post { fragmentListener?.addChatLogs(JSONArray().put(chat)) }
        })

        socket.addCustomEventListener("socketSomeone", Emitter.Listener { args ->
            if(args.isEmpty()) return@Listener
            val someone = args[0] as JSONObject
            handler.post { fragmentListener?.someOneJoined(someone) }
        })

        socket.addCustomEventListener("socketGifts", Emitter.Listener { args ->
            if(args.isEmpty()) return@Listener
            val args1 = args[0] as JSONObject
            if(args1.has("giftings")){
                // If giftings is present but is not an array, an empty array is passed on.
                val array = args1.optJSONArray("giftings") ?: JSONArray()
                giftingAnimationHelper.processReceivedGifts(array)
            }
            Log.d("[MV_SOCKET][GIFTS]", args1.toString())
        })

        socket.addCustomEventListener("socketNewReviewEnd", Emitter.Listener { args ->
            if(args.isEmpty()) return@Listener
            val args1 = args[0] as JSONObject?
            controller.changeReviewEnd(args1 ?: JSONObject())
            Log.d("[MV_SOCKET][REVIEW]", args1.toString())
        })

        socket.addCustomEventListener("socketAll", Emitter.Listener { args ->
            if(args.isEmpty()) return@Listener
            Log.d("[MV_SOCKET][ALL]", "${args[0]}")
        })
    }

    /**
     * Removes the chat, join and gift listeners before the socket is closed in onDestroy.
     */
    private fun removeSocketCustomListeners(){
        socket.removeCustomEventListener("socketChats")
        socket.removeCustomEventListener("socketSomeone")
        socket.removeCustomEventListener("socketGifts")
    }

    /*
    * BROADCASTER BACKEND SOCKET
    */
    override fun startSocket(vrcId: String) {
        this.chatRoomId = vrcId
        // The protocol is set on every call, but init, the listeners and open run only the first
        // time; later calls just change chatRoomId for the next connect.
        socket.setSocketProtocol(MainApplication.appData.getBroadcastModel().socketProtocol)
        if(!socket.isInitialized()){
            socket.init()
            socket.setConnectionListener(this)
            setSocketCustomListeners()
            socket.open()
        }
    }

    fun sendChat(chat: String){
        controller.requestSendMesage(chat)
    }


    /*
    * GOCODER
     */

    override fun onResume() {
        super.onResume()
        // Cleared so that delayReconnection can restart the stream after the resume.
        broadcastStopped = false
        // While the disconnection flag is set, nothing below runs, so the preview stays stopped.
        if(isDisconnectionOn) return
        //SET UP INTENT BUNDLES
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // The same start extras are handed to the controller on every resume.
            controller.setStartBroadcastResult(extras)
        }
        controller.requestBlockedList(false) //GET BLOCKLIST EVERY REENTRY

        // Retried on each resume until initGoCoderDevices finds a camera.
        if(!wzInitialized) initGoCoderDevices()
        // Posted so it runs after the frame layout is attached; skipped once the controller
        // reports the broadcast ended.
        findViewById<FrameLayout>(R.id.video_frame_layout).post {
            if(!controller.hasBroadcastEnded()) {
                reconfigureAndStartPreview()
            }
        }
        val multiFragLayout = findViewById<FrameLayout>(air.vjsol.macheV.live.R.id.slide_up_layout)
        // fragment is cleared by closeFragment, which does not hide the container, so an empty
        // visible container is hidden here.
        if(fragment == null){
            if(multiFragLayout.visibility == View.VISIBLE){
                multiFragLayout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * CAMERA LISTENERS
     */
    override fun onWZCameraPreviewStarted(wzCamera: WOWZCamera?, previewSize: WOWZSize?, frameRate: Int) {
        Log.d("WOWZA CAMERA", "WZ camera started")
        // Binds the new platform camera, which locks auto exposure, then reapplies radio pausing
        // and the saved brightness, because each preview start can bring a fresh camera instance.
        if(wzCamera != null){
            val device = wzCamera.getPlatformDevice()
            setCamera(device)
            cameraView?.setVideoPaused(mIsRadio)
            MainApplication.preferencesManager.getBrightnessLastValue().let {
                setBrightness(it)
            }
        }
        // Once startVideo has run, a preview start also restarts the stream. Example: onPause
        // released the camera, onResume restarts the preview, and this posts the reconnect, which
        // calls startBroadcast 100 ms later.
        if(videoStarted){
            reconHandler.removeCallbacks(delayReconnection)
            reconHandler.postDelayed(delayReconnection, 100)
            val resources = resources
            controller.requestUpdateOrientation(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        }

        //ALLOW SCREEN ORIENTATION SWITCH BY USER SETTING
        if(allowPortrait) handler.postDelayed({ requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER }, 500)
    }

    override fun onWZCameraPreviewStopped(reason: Int) {
        Log.d("WOWZA CAMERA", "WZ camera stopped")
    }

    override fun onWZCameraPreviewError(wzCamera: WOWZCamera, wzError: WOWZError) {
        Log.d("WOWZA CAMERA", "WZ camera error")
    }

    /**
     * GOCODER LISTENERS
     */
    override fun onWZStatus(goCoderStatus: WOWZStatus?) {
        when (goCoderStatus?.state) {
            // State 1 logs initialisation; it re-pauses video for radio and schedules a restart
            // attempt, which goes ahead only if the broadcaster reports idle when it runs.
            1 -> {
                Log.d("WOWZA STATUS", "Broadcast initialization.")
                cameraView?.setVideoPaused(mIsRadio)
                reconHandler.removeCallbacks(delayReconnection)
                reconHandler.postDelayed(delayReconnection, 200)
            }

            2 -> Log.d("WOWZA STATUS", "Ready to begin broadcast streaming.")

            3 -> {
                Log.d("WOWZA STATUS", "Broadcast stream is now active.")
                // Posted to the main looper because toggleMuteIndicator changes a view.
                Handler(Looper.getMainLooper()).post { toggleMuteIndicator(MainApplication.appData.isMuted()) }
            }

            4 -> Log.d("WOWZA STATUS", "Broadcast stream stopping.")

            // State 0 logs idle: if the stream drops to idle without stopBroadcast, a restart runs
            // 200 ms later.
            0 -> {
                Log.d("WOWZA STATUS", "Broadcast stream is idle.")
                reconHandler.removeCallbacks(delayReconnection)
                reconHandler.postDelayed(delayReconnection, 200)
            }
        }
    }

    override fun onWZError(wzStatus: WOWZStatus?) {
        Handler(Looper.getMainLooper()).post {
            Log.d("WOWZA STATUS", "Broadcast error: " + wzStatus?.lastError?.errorDescription)
        }
    }

    /*-------------MAIN-------------------------*/
    /**
     * INITIALIZE THE WOWZA GOCODER SDK VIEW
     */
    private fun initializeGoCoderView() {
        // The direction is applied when set, so the view opens the same camera as the previous
        // instance.
        cameraView = WOWZCameraView(this)

        if (CAMERA_DIRECTION != -1) {
            cameraView!!.setCameraByDirection(CAMERA_DIRECTION)
        }

        // Listen for camera preview status
        cameraView!!.setPreviewStatusListener(this)
        // Set the default preview background and video scaling mode
        cameraView!!.setVideoBackgroundColor(WOWZColor.GREY)
        // The scale mode is a plain SDK constant passed as is.
        cameraView!!.setScaleMode(2)

        // The view is added in a posted task because its size depends on the container's measured
        // size; it returns if cameraView was cleared before the task ran.
        findViewById<FrameLayout>(R.id.video_frame_layout).post {
            val params = createLayoutParamsForCameraView()
            val cameraView = cameraView ?: return@post
            findViewById<FrameLayout>(R.id.video_frame_layout).addView(cameraView, params)
        }

        stopEmptySound()
    }

    /**
     * Initialize the WOWZA GOCODER SDK
     */
    private fun initGoCoderDevices() {
        // Video is wired only if at least one camera exists; otherwise video is disabled and
        // wzInitialized stays false, so onResume tries again.
        val cameras = cameraView?.cameras
        var initialized = true
        if (cameras != null && cameras.isNotEmpty()) {
            goCoderConfig.videoBroadcaster = cameraView
        } else {
            goCoderConfig.isVideoEnabled = false
            initialized = false
        }
        // A fresh audio device is built each time with the current mute state.
        audioDevice = WOWZAudioDevice()
        audioDevice.setAudioPaused(MainApplication.appData.isMuted())
        goCoderConfig.audioBroadcaster = audioDevice

        wzInitialized = initialized
    }


    /**
     * CAMERA SETTINGS AND VIDEO STREAM METHODS
     *
     * RECONFIGURE THE PREVIEW
     */
    private fun reconfigureAndStartPreview() {
        // Reconfigure the camera view using our updated broadcast configuration.
        cameraView?.setCameraConfig(goCoderConfig)
        // The config is applied at once; the preview start is delayed by 500 ms below.
        cameraView?.setVideoBackgroundColor(WOWZColor.DARKGREY)

        // Start the preview after 0.5 sec, restarting it if it's already running
        Handler(Looper.getMainLooper()).postDelayed({
            // If a preview is already running it is stopped and restarted with the current config,
            // so a call from onResume and one from startVideo in quick succession both end in a
            // fresh preview.
            if (cameraView != null && !cameraView!!.isPreviewing) {
                cameraView?.startPreview(goCoderConfig)
            } else {
                cameraView?.stopPreview()
                cameraView?.startPreview(goCoderConfig)
            }
        }, 500)
    }

    /**
     * START BROADCAST
     */
    private fun startBroadcast() {
        // broadcastStarted is set only on a real start, so attempts that fail below can be retried
        // by the next delayReconnection.
        if (broadcastStarted) return
        val configError = goCoderConfig.validateForBroadcast()

        if (configError != null) {
            Toast.makeText(this, configError.errorDescription, Toast.LENGTH_LONG).show()
        } else if (videoStarted && goCoderBroadcaster != null && goCoderBroadcaster?.status != null && goCoderBroadcaster!!.status!!.isIdle) {
            goCoderBroadcaster?.startBroadcast(goCoderConfig, this)
            broadcastStarted = true
        } else {
            WOWZLog.error("WOWZA Error", "startBroadcast() called while another broadcast is active")
        }
    }

    /**
     * STOP BROADCAST
     */
    private fun stopBroadcast() {
        // Set first so a pending delayReconnection does nothing when it runs.
        broadcastStopped = true
        val goCoderBroadcaster = goCoderBroadcaster
        if (goCoderBroadcaster != null && goCoderBroadcaster.status != null) {
            // endBroadcast runs only for a non-idle broadcaster, with adaptive bitrate switched
            // off first.
            if (!goCoderBroadcaster.status!!.isIdle) {
                goCoderBroadcaster.isABRActivated = false
                goCoderBroadcaster.endBroadcast()
                broadcastStarted = false
            }
        }

        stopEmptySound()
        // The preview and camera are stopped and released through both the SDK camera and the
        // platform device, then the view is cleared; onResume's preview restart reopens the
        // camera.
        cameraView?.stopPreview()
        cameraView?.camera?.platformDevice?.stopPreview()
        cameraView?.camera?.stopPreview()
        cameraView?.camera?.platformDevice?.release()
        cameraView?.camera?.release()
        cameraView?.clearView()

        audioDevice.stopAudioSampler()
    }

    /**
     * EMPTY MEDIA SOUND METHODS
     */
    private fun startEmptySound() {
        // MediaPlayer.create returns null on failure, and the safe calls below then do nothing;
        // looping is set after playback starts.
        emptySound = MediaPlayer.create(this, air.vjsol.macheV.live.R.raw.empty)
        emptySound?.start()
        emptySound?.isLooping = true
    }

    private fun stopEmptySound() {
        emptySound?.stop()
        emptySound?.release()
        // Set to null so repeated stop calls are no-ops.
        emptySound = null
    }

    /**-------------CAMERA VIEW LAYOUT PARAMETERS-------------------------------*/
    /**
     * Calculate layout parameters so the camera view fills the video frame at 16:9
     * in the current orientation.
     */
    private fun createLayoutParamsForCameraView(): FrameLayout.LayoutParams {
        // The aspect test uses the whole display, while the sizes come from the container's
        // measured width and height.
        val displayMetrics = DisplayMetrics()
        val defaultDisplay = windowManager?.defaultDisplay
        defaultDisplay?.getMetrics(displayMetrics)

        val videoFrameLayout = findViewById<FrameLayout>(R.id.video_frame_layout)
        val containerWidth = videoFrameLayout.width
        val containerHeight = videoFrameLayout.height
        val frameLayoutParams: FrameLayout.LayoutParams

        var frameLayoutWidth: Int
        var frameLayoutHeight: Int

        val resources = resources
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape example: a 2340x1080 display has a ratio of about 2.17, which is at least
            // 16/9, so width fills and height becomes 2340*9/16 = 1316 for a 2340-wide container.
            // A 2048x1536 display (1.33) takes the else branch, giving width 1536*16/9 = 2730 and
            // full height.
            if (displayMetrics.widthPixels / displayMetrics.heightPixels.toDouble() >= 16.0 / 9.0) {
                frameLayoutWidth = FrameLayout.LayoutParams.MATCH_PARENT
                frameLayoutHeight = containerWidth * 9 / 16
            } else {
                frameLayoutWidth = containerHeight * 16 / 9
                frameLayoutHeight = FrameLayout.LayoutParams.MATCH_PARENT
            }
        } else {
            // Portrait example: 1080x2340 gives 2.17, so height fills and width becomes 2340*9/16
            // = 1316 for a 2340-high container; integer division truncates 1316.25.
            if (displayMetrics.heightPixels / displayMetrics.widthPixels.toDouble() >= 16.0 / 9.0) {
                frameLayoutWidth = containerHeight * 9 / 16
                frameLayoutHeight = FrameLayout.LayoutParams.MATCH_PARENT
            } else {
                frameLayoutWidth = FrameLayout.LayoutParams.MATCH_PARENT
                frameLayoutHeight = containerWidth * 16 / 9
            }

        }
        frameLayoutParams = FrameLayout.LayoutParams(frameLayoutWidth, frameLayoutHeight)
        // Centred, so any part of the frame larger than the container overflows equally on both
        // sides.
        frameLayoutParams.gravity = Gravity.CENTER
        return frameLayoutParams
    }

    /**
     * START VIDEO AND AUDIO STREAM
     */
    override fun startVideo(streamHost: String, port: Int, streamName: String, applicationName: String, isRadio: Boolean) {
        // Only the first call takes effect; later controller calls are ignored.
        if (videoStarted) return
        videoStarted = true
        mIsRadio = isRadio

        if (isRadio) {
            cameraView?.alpha = 0f
        } else {
            cameraView?.alpha = 1f
        }

        // Set the GoCoder broadcast configuration options
        goCoderConfig.videoBroadcaster = cameraView
        goCoderConfig.audioBroadcaster = audioDevice
        // The stg environment streams at 320x180; every other value of env streams at 640x360.
        if(Constants.env == "stg"){
            goCoderConfig.setVideoFrameSize(320, 180)
        } else {
            goCoderConfig.setVideoFrameSize(640, 360)
        }
        goCoderConfig.hostAddress = streamHost
        goCoderConfig.portNumber = port
        goCoderConfig.applicationName = applicationName
        goCoderConfig.streamName = streamName
        goCoderConfig.isABREnabled = true
        goCoderConfig.videoBitRate = Constants.VIDEO_BIT_RATE
        goCoderConfig.audioSampleRate = 22000
        goCoderConfig.videoKeyFrameInterval = 15
        goCoderConfig.videoFramerate = 15
        goCoderConfig.lowBandwidthScalingFactor = 0.1f
        goCoderConfig.frameRateLowBandwidthSkipCount = 14
        goCoderConfig.orientationBehavior = 3

        // Restarting the preview with this config makes onWZCameraPreviewStarted fire with
        // videoStarted now true, and that callback schedules the first startBroadcast.
        findViewById<FrameLayout>(R.id.video_frame_layout).post {
            if (!controller.hasBroadcastEnded()) {
                reconfigureAndStartPreview()
            }
        }
    }

    /**
     * Camera.getParameters and setParameters throw RuntimeException on failure, and such a failure
     * is ignored, leaving the camera unchanged.
     */
    private fun setCamera(camera: Camera) {
        try {
            mCamera = camera
            val cameraParams = camera.parameters
            cameraParams.autoExposureLock = true
            camera.parameters = cameraParams
        } catch (ignored: RuntimeException) {
        }
    }

    /*-------------CAMERA SETTINGS-------------------------*/
    fun switchCamera() {
        // The stored direction toggles with the view: 0 becomes 1, and any other value, including
        // -1, becomes 0, so a recreated activity opens the same camera.
        cameraView?.switchCamera()

        CAMERA_DIRECTION =
            if(CAMERA_DIRECTION == 0) 1
            else 0

        // mCamera is rebound to the new platform camera so brightness changes apply to it.
        cameraView?.camera?.platformDevice?.let { camera ->
            setCamera(camera)
        }
        MainApplication.preferencesManager.getBrightnessLastValue().let {
            setBrightness(it)
        }
    }

    fun setBrightness(progress: Int) {
        try {
            val curParams: Camera.Parameters? = mCamera?.parameters

            // With no camera or parameters, minExp is 0, so the exposure computed below is 0 and
            // every later step becomes a no-op.
            val minExp: Int = curParams?.minExposureCompensation ?: 0
            val fpsRange = IntArray(2)
            curParams?.getPreviewFpsRange(fpsRange)

            // Maps progress 0 to 100 onto minExp to -minExp. With minExp = -12: progress 0 gives
            // -12, 50 gives 0, 100 gives 12, and 30 gives -4.8, which toInt truncates to -4.
            var valueExposure = ((progress / 100.0f - 0.5f) * 2 * minExp * -1).toInt()
            // The exposure is written only when it differs from the current value.
            if (curParams == null || valueExposure != curParams.exposureCompensation) {
                curParams?.exposureCompensation = valueExposure
            }
            val ranges = curParams?.supportedPreviewFpsRange

            // Switch a fixed preview fps range to the first variable one
            if (fpsRange[0] == fpsRange[1] && ranges != null) {
                // A fixed preview fps range (min equal to max) is swapped for the first variable
                // range the camera supports; if none is variable, the fixed range stays.
                for (newRange in ranges) {
                    if (newRange[0] != newRange[1]) {
                        curParams?.setPreviewFpsRange(newRange[0], newRange[1])
                        break
                    }
                }
            }
            curParams?.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
            // All the edits above take effect only when the parameters are written back to the
            // camera.
            mCamera?.parameters = curParams
        } catch (ignored: RuntimeException) {
        }
    }

    /*-------------CHAT SETTINGS-------------------------*/
    override fun setDynamicViews(eventName: String, memo: String, bgUrl: String, radioBg: String, radio: Boolean) {
        // The radio flag and camera transparency are applied again here, because the controller
        // can send this before or after startVideo.
        mIsRadio = radio
        if (radio) {
            cameraView?.alpha = 0f
        } else {
            cameraView?.alpha = 1f
        }

        // The cover is loaded into the blurred background, with default_cover on error; blur is
        // applied only after a successful load.
        Picasso.get()
            .load(bgUrl)
            .fit()
            .centerCrop()
            .error(air.vjsol.macheV.live.R.drawable.default_cover)
            .into(findViewById<BlurImageView>(R.id.blur_image), object : Callback {
                override fun onSuccess() {
                    findViewById<BlurImageView>(R.id.blur_image).setBlur(5)
                }

                override fun onError(e: Exception) {}
            })

        if(radio){
            // For radio, the radio image is requested at 200x200; parseUriOrNull gives null for a
            // string it cannot parse.
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(radioBg))
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()

            // The old controller is passed in so Fresco can reuse it for the new request.
            val controller2 = Fresco.newDraweeControllerBuilder()
                .setOldController(findViewById<SimpleDraweeView>(R.id.background_image).controller)
                .setImageRequest(imageRequest)
                .build()

            findViewById<SimpleDraweeView>(R.id.background_image).controller = controller2
            findViewById<SimpleDraweeView>(R.id.background_image).visibility = View.VISIBLE
        }
        // Nothing is forwarded if the comment fragment has not registered yet.
        fragmentListener?.setDynamicViews(eventName, memo, mIsRadio)
        fragmentListener?.startTimer()
    }

    override fun setChatLogs(logs: JSONArray) {
        fragmentListener?.setChatLogs(logs)
    }

    /**
     * Every reason first force-stops the broadcast; reasons not listed below only stop it.
     */
    override fun endViewing(reason: String){
        //FIRST END BROADCAST
        forceStopBroadcast()
        //THEN PROCEED
        when(reason) {
            "device_denied" -> {
                // A denied device is logged out, opted out of Repro, marked denied in memory and
                // in preferences, then sent to the denied screen while this activity finishes.
                MainApplication.preferencesManager.logout()
                Repro.optIn(false)
                MainApplication.appData.setDenied(true)
                MainApplication.preferencesManager.setDenied(true)
                startActivity(Intent(this, ServiceDeniedActivity::class.java))
                finish()
            }
            "broadcast_ended" -> {
                //BROADCAST END ERROR
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_no_broadcaster_connection))
            }
            "multiple_terminal" -> {
                // The remaining reasons only differ in the message shown by the force-end dialog.
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_multiple_terminal))
            }
            "curfew" -> {
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_curfew_end_broadcast))
            }
            "broadcast_end_time_reached" -> {
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_broadcast_time_ends))
            }
        }
    }

    /**
     * Asks the server to stop, stops the timer and preview and closes the socket; the local SDK
     * stream itself is ended by stopBroadcast in onPause or onDestroy.
     */
    internal fun forceStopBroadcast(){
        controller.requestStopBroadcast()
        controller.stopTimer()
        cameraView?.stopPreview()
        socket.closeSocket()
    }

    /**
     * A removed member's chats are hidden and the member is also dropped from the user list.
     */
    override fun removeChatsForMember(id: String) {
        fragmentListener?.removeChatsForMember(id)
        fragmentUserListListener?.removeUser(id)
    }

    override fun unblockChatsForMember(id: String) {
        fragmentListener?.unblockChatsForMember(id)
    }

    /**
     * commit() is only scheduled, so the new fragment is created after blocklist has been replaced
     * below.
     */
    override fun setBlockList(createList: ArrayList<BlockListModel>, showFragment: Boolean) {
        if(showFragment){
            commitFragmentWithAnimation(FragmentBlockedUsers())
        }
        fragmentListener?.setBlockList(createList)
        blocklist = createList
    }

    /**
     * The list is stored before the fragment is committed, so the fragment can read it through
     * getUserList.
     */
    override fun setUserList(list: ArrayList<BlockListModel>, toShow: Boolean) {
        this.userList = list
        if(toShow){ //SHOW USER LIST FRAGMENT
            commitFragmentWithAnimation(FragmentUserList())
        } else { //JUST UPDATE THE USERLIST FRAGMENT DATA
            fragmentUserListListener?.setUserList(list)
        }
    }

    /**
     * The comment fragment gets the count as text and the user-list fragment gets it as a number.
     */
    override fun setUserCount(count: String, userCountInt: Int){
        fragmentUserListListener?.setUserCount(userCountInt)
        fragmentListener?.setUserCount(count)
    }

    override fun setTalentRanking(list: JSONArray) {
        fragmentTalentListener?.setTalentRanking(list)
    }

    override fun setUserRanking(list: JSONArray) {
        fragmentUserListener?.setUserRanking(list)
    }

    override fun setGiftingLogs(list: JSONArray) {
        fragmentGiftingLogsListener?.setGiftingLogs(list)
    }

    /**
     * Only 15 and 18 show a warning; any other value is ignored.
     */
    override fun curfewWarning(age: String){
        when(age){
            "15" -> {
                showNotification(getString(air.vjsol.macheV.live.R.string.curfew_15_warning))
            }
            "18" -> {
                showNotification(getString(air.vjsol.macheV.live.R.string.curfew_18_warning))
            }
        }
    }

    /**
     * Back never finishes the activity directly: it is swallowed while a dialog is showing and
     * otherwise opens the close confirmation, which itself does nothing while a disconnection is
     * being handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (localDialog != null && localDialog!!.isShowing) {
                return true
            }
            closePressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun communicationError() {}

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        //ON CONNECTION WHILE STREAMING
        if(isConnected){
            // On reconnect, a restart is scheduled only while streaming has begun and the preview
            // is still running.
            if(videoStarted) {
                if(cameraView != null) {
                    if (cameraView!!.isPreviewing) {
                        //ADD TASK TO DELAYED RECONNECTION BROADCAST PUSH IF STILL IN BROADCAST MODE
                        reconHandler.removeCallbacks(delayReconnection)
                        reconHandler.postDelayed(delayReconnection, 200)
                    }
                }
            }
        }
        // The base class still gets the event after the restart is scheduled.
        super.onNetworkConnectionChanged(isConnected)
    }

    /**
     * The indicator is always updated; the audio device and the server are changed only when the
     * mute state actually changes, so repeating the same value costs nothing.
     */
    fun toggleMuteIndicator(isMuted: Boolean){
        findViewById<TextView>(R.id.muted_indicator).visibility = if(isMuted) View.VISIBLE else View.GONE
        if(audioDevice.isAudioPaused == isMuted) return
        audioDevice.setAudioPaused(isMuted)
        controller.requestMuteVideo(isMuted)
    }

    fun updateMemo(memo: String){
        controller.requestUpdateMemo(memo)
    }

    fun requestTalentRanking(){
        controller.requestTalentRanking()
    }

    fun requestUserRanking(){
        controller.requestUserRanking()
    }

    fun requestGiftingLogs(){
        controller.requestGiftingLogs()
    }

    companion object {
        /**
         * Delay in milliseconds before hide removes the bars again.
         */
        private const val UI_ANIMATION_DELAY = 1000L
        /**
         * Shared by all instances so it survives recreation; -1 means unset, and onCreate replaces
         * it from the intent extra.
         */
        var CAMERA_DIRECTION = -1
        /**
         * Static; raised by showDialogDisconnection and reset by the next onCreate, and onResume
         * and showDialogClose return early while it is set.
         */
        var isDisconnectionOn = false
    }
}
