/*
 * Runs a viewer's session on a live broadcast. It reads the talent, chat room and broadcast ids
 * from the launching intent, asks ViewerController to enter the broadcast, and answers the
 * controller's callbacks by loading backgrounds, starting the video fragment and opening a socket
 * for chats, gifts, joins and the stop event. Fragments in a three-page pager and in a slide-up
 * container register listener interfaces here, and the activity passes controller and socket data
 * to whichever listener is set. One tracked dialog lives in localDialog and clears itself on
 * dismissal, while a separate notification dialog hides after three seconds.
 */
package air.vjsol.macheV.live.Activity.Viewer

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.LoginActivity
import air.vjsol.macheV.live.Activity.Top.ServiceDeniedActivity
import air.vjsol.macheV.live.Adapters.Top.SectionsPagerAdapter
import air.vjsol.macheV.live.Controller.Viewer.ViewerController
import air.vjsol.macheV.live.CustomView.CustomEditTextCallback
import air.vjsol.macheV.live.CustomView.ScrollDisabledViewPager
import air.vjsol.macheV.live.CustomView.ViewerWebview
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentBrightnessAdjustment
import air.vjsol.macheV.live.Fragment.Common.FragmentBlockedUsers
import air.vjsol.macheV.live.Fragment.Common.FragmentRoomRight
import air.vjsol.macheV.live.Fragment.Viewer.FragmentGifting
import air.vjsol.macheV.live.Fragment.Viewer.FragmentPointPurchase
import air.vjsol.macheV.live.Fragment.Viewer.FragmentTalentProfile
import air.vjsol.macheV.live.Fragment.Viewer.FragmentViewerMiddle
import air.vjsol.macheV.live.Fragment.Viewer.FragmentViewerVideo
import air.vjsol.macheV.live.Interface.KeyboardHeightObserver
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel
import air.vjsol.macheV.live.Model.Viewer2.ViewerModel
import air.vjsol.macheV.live.NetworkHelper.Socket
import air.vjsol.macheV.live.Utility.Animation.GiftingAnimationHelper
import air.vjsol.macheV.live.Utility.KeyboardHeightProvider
import air.vjsol.macheV.live.Utility.KeyboardUtils
import air.vjsol.macheV.live.Utility.Utility

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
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

import io.repro.android.Repro
import io.repro.android.tracking.ViewContentProperties
import io.socket.emitter.Emitter

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * One object takes the controller's results, the socket's connection events, the web view's
 * Twitter-linking results and the gifting animation callbacks, so every one of those sources
 * reports back into this activity.
 */
class ViewerActivity2 : BaseActivity(), KeyboardHeightObserver,
    ViewerController.ViewerCallbacks, Socket.ConnectionListener, ViewerWebview.TwitterLinkingCallback, GiftingAnimationHelper.GiftingCallback {
    /**
     * Assigned in onCreate after setContentView, because the helper is given the gifting and
     * sliding containers found in that layout. Any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var giftingAnimationHelper: GiftingAnimationHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This flag sits in the companion object and outlives each instance. A value left over
        // from an earlier viewer screen would otherwise make onResume return early and
        // showDialogClose ignore the close request.
        isDisconnectionOn = false
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The provider is only created here. initKeyboardListener registers and starts it once the
        // content is laid out, and onDestroy closes it.
        keyboardHeightProvider = KeyboardHeightProvider(this)

        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // xor flips the light-status-bar bit instead of setting it. If the theme already set
            // dark status icons, this turns them off, and otherwise it turns them on.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // The layout must be in place before any findViewById below. The layout and drawables come
        // from the app-package R, while view ids use the imported R.
        setContentView(air.vjsol.macheV.live.R.layout.activity_viewer3)

        // Built here and not at field initialisation, because it needs the two containers from the
        // layout that was just inflated.
        giftingAnimationHelper = GiftingAnimationHelper(
            findViewById<FrameLayout>(R.id.gifting_inflater),
            findViewById<LinearLayout>(R.id.sliding_inflater),
            this,
            this,
            false
        )

        // A missing extra becomes an empty string, so later requests never receive null.
        talentId = intent.getStringExtra("talent_id") ?: ""
        chatRoomId = intent.getStringExtra("chat_room_id") ?: ""
        broadcastId = intent.getStringExtra("broadcast_id") ?: ""

        // The literal text "null" is also normalised to an empty string. A talent_id extra of
        // "null" therefore reaches requestEnterBroadcast as "", the same as a missing extra.
        talentId = if (talentId == "null") "" else talentId
        chatRoomId = if (chatRoomId == "null") "" else chatRoomId
        broadcastId = if (broadcastId == "null") "" else broadcastId

        // Before the video starts, the screen is pinned to its current orientation family.
        // startVideo later frees rotation through enableRotation.
        lockOrientation(true)

        // Fetches the block list without opening the blocked-users fragment (false). The result
        // arrives in setBlockList.
        controller.requestBlockedList(false)
        // Registers for the web view's linking results, which arrive in startWeb, finishWeb,
        // success and error.
        findViewById<ViewerWebview>(R.id.web_view).addTwitterLinkListener(this)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Every resume sends an enter request and stores the time the controller returns.
        // hideTutorial measures its four-second minimum from that time.
        mRequestStartTime = controller.requestEnterBroadcast(talentId, chatRoomId, broadcastId, false)
        // isDisconnectionOn lives in the companion object and is cleared in onCreate, so a
        // disconnection of this instance blocks the rest of this method.
        if (isDisconnectionOn) return

        // The app-wide flag decides the branch. If set, requestEnterRoom clears the session flags
        // and enters again. Otherwise a registered user has video, timer and socket stopped and
        // the screen closed after 500 ms, and any other user has the controller's timer started.
        if (MainApplication.appData.isHasLoggedInInsideBroadcast) {
            requestEnterRoom()
        } else {
            if (MainApplication.preferencesManager.isRegistered) {
                handler.postDelayed({
                    forceStopBroadcast()
                    finish()
                }, 500)
            } else {
                controller.startTimer()
            }
        }
    }

    /**
     * Passing true skips the lock once video has started, so a later call from creation cannot
     * undo the rotation that startVideo allowed. animateGifting passes false, so the current
     * orientation is pinned during a gift animation even mid-video. For example, a portrait device
     * gets SENSOR_PORTRAIT, which still allows upside-down portrait.
     */
    private fun lockOrientation(onCreate: Boolean) {
        if (videoStarted && onCreate) return
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * SCREEN_ORIENTATION_USER lets the device rotate by the user's rotation setting. startVideo
     * and toSendGifting call this.
     */
    private fun enableRotation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * Clearing isHasJoinedMinute means a later paid_minute_broadcast failure shows the paid dialog
     * again in showFailureMessage. Clearing the cached model makes initViews show the tutorial on
     * a later creation.
     */
    fun requestEnterRoom() {
        MainApplication.appData.let {
            it.isHasLoggedInInsideBroadcast = false
            it.isHasJoinedMinute = false
            it.model = null
        }
        mRequestStartTime = controller.requestEnterBroadcast(talentId, chatRoomId, broadcastId, false)
    }

    /**
     * Stops the controller timer so it does not run in the background. onResume starts it again
     * only in the unregistered branch.
     */
    override fun onPause() {
        super.onPause()
        controller.stopTimer()
        active = false
    }

    private fun initViews() {
        findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()

        // The pager has three pages: an empty Fragment for an uncluttered view, the comment page
        // and the ranks page. Starting on index 1 opens the comment page, with one page on either
        // side.
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(Fragment(), "Full")
        adapter.addFragment(FragmentViewerMiddle(), "Comment")
        adapter.addFragment(FragmentRoomRight(), "Ranks")
        findViewById<ScrollDisabledViewPager>(R.id.view_pager).adapter = adapter
        findViewById<ScrollDisabledViewPager>(R.id.view_pager).currentItem = 1

        findViewById<ScrollDisabledViewPager>(R.id.view_pager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The keyboard closes on every scroll-state change, so a keyboard opened for the
            // comment field does not stay open while the user swipes to another page.
            private val keyboardUtils: KeyboardUtils = KeyboardUtils(this@ViewerActivity2)
            override fun onPageScrollStateChanged(state: Int) {
                keyboardUtils.closeKeyboard(this@ViewerActivity2.window)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Page 0 only records an analytics event. Page 1 shows the sliding gift banner
                // container, and any other page hides it.
                when (position) {
                    0 -> Repro.track("【タップ】コメントなし画面")
                    1 -> findViewById<LinearLayout>(R.id.sliding_inflater).visibility = View.VISIBLE
                    else -> findViewById<LinearLayout>(R.id.sliding_inflater).visibility = View.GONE
                }
            }
        })

        // Twitter web view close button
        findViewById<ImageButton>(R.id.ib_close_webview).setOnClickListener {
            findViewById<LinearLayout>(R.id.web_view_container).visibility = View.GONE
        }

        // An empty click listener makes the banner clickable, so taps on it are consumed instead
        // of reaching the views below.
        findViewById<LinearLayout>(R.id.notification_with_smile).setOnClickListener { }

        // tutorial
        var tutorialIndex = 1
        findViewById<ImageView>(R.id.iv_tutorial).setOnClickListener {
            tutorialIndex = if (tutorialIndex < 4) tutorialIndex + 1 else 1
            val drawable = when (tutorialIndex) {
                1 -> getDrawable(air.vjsol.macheV.live.R.drawable.tutorial1)
                2 -> getDrawable(air.vjsol.macheV.live.R.drawable.tutorial2)
                3 -> getDrawable(air.vjsol.macheV.live.R.drawable.tutorial3)
                4 -> getDrawable(air.vjsol.macheV.live.R.drawable.tutorial4)
                else -> getDrawable(air.vjsol.macheV.live.R.drawable.tutorial1)
            }
            findViewById<ImageView>(R.id.iv_tutorial).setImageDrawable(drawable)
        }

        // When the system bars reappear, for example after a swipe, hide() schedules them to be
        // hidden again after UI_ANIMATION_DELAY.
        window.decorView.setOnSystemUiVisibilityChangeListener { hide() }

        // The tutorial overlay appears 150 ms after creation only while appData.model is null.
        // While it is visible, setDynamicViews defers its work through hideTutorial.
        if (MainApplication.appData.model == null) {
            handler.postDelayed({
                findViewById<ImageView>(R.id.iv_tutorial).visibility = View.VISIBLE
            }, 150)
        }
        // Bars are hidden 100 ms after start, and keyboard tracking starts once the views exist.
        hideOnStart()
        initKeyboardListener()
    }

    /**
     * Skipped while the keyboard is up, so hiding the bars does not disturb typing. Landscape gets
     * full immersive mode with the status bar hidden, while portrait keeps the status bar and
     * hides only navigation.
     */
    private val mHidePart2Runnable = Runnable {
        if (keyboardShown) return@Runnable
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<RelativeLayout>(R.id.fullscreen_content).systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            findViewById<RelativeLayout>(R.id.fullscreen_content).systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Each call posts the same runnable again and does not cancel earlier posts. Extra runs simply
     * reapply the same visibility flags.
     */
    fun hide() {
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY)
    }

    /**
     * A shorter 100 ms version of hide(), used at start, after a dialog is shown and after the
     * gift input opens.
     */
    internal fun hideOnStart() {
        mHideHandler.postDelayed(mHidePart2Runnable, 100)
    }

    /**
     * Registers this activity as keyboard height observer and starts the keyboard height provider
     */
    private fun initKeyboardListener() {
        // Both calls are no-ops if the provider is null. Starting is posted to the root view so it
        // runs after the view is attached and laid out.
        keyboardHeightProvider?.setKeyboardHeightObserver(this)

        // start processing keyboard height updates once the content view has been posted
        findViewById<RelativeLayout>(R.id.fullscreen_content).post { keyboardHeightProvider?.start() }
    }

    /**
     * callback when keyboard height is changed
     *
     * @param height      keyboard height in pixel, if 0 then the keyboard is closed
     * @param orientation one of:
     * [Configuration.ORIENTATION_LANDSCAPE]
     * or [Configuration.ORIENTATION_PORTRAIT]
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // While a tracked dialog is showing, keyboard changes belong to the dialog's own input.
        // The comment field loses focus and the bars are hidden, but fragments are not told and
        // keyboardShown is left unchanged.
        if (localDialog != null && localDialog!!.isShowing) {
            findViewById<EditText>(R.id.et_comment).clearFocus()
            hide()
            return
        }

        // The fragment hears every height change first. A height of 0 counts as closed, which
        // clears focus and re-hides the bars.
        fragmentListener?.onKeyboardHeightChanged(height, orientation)
        keyboardShown = (height > 0)

        if (!keyboardShown) {
            findViewById<EditText>(R.id.et_comment)?.clearFocus()
            hide()
        }
    }

    /**
     * Dialogs are dismissed so their windows do not outlive the activity. The socket is closed
     * only if it was initialised. All four handlers are cleared, so no delayed runnable touches
     * views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (localDialog != null && localDialog!!.isShowing) localDialog!!.dismiss()
        if (notificationDialog != null && notificationDialog!!.isShowing) notificationDialog!!.dismiss()
        keyboardHeightProvider?.close()
        controller.stopTimer()
        if (socket.isInitialized) socket.closeSocket()
        handler.removeCallbacksAndMessages(null)
        mHideHandler.removeCallbacksAndMessages(null)
        netConHandler.removeCallbacksAndMessages(null)
        notificationHandler.removeCallbacksAndMessages(null)
    }

    /**
     * This is the contract for the one fragment registered through setFragmentKeyboardListener.
     * Keyboard, follow, audio, block-list, memo, Twitter bonus, chat, join and model updates are
     * passed to it. A new registration replaces the old one, and null stops the forwarding.
     */
    interface FragmentListener {
        fun onKeyboardHeightChanged(height: Int, orientation: Int)
        fun onFollowed(following: Boolean, count: String, shouldShow: Boolean = false)
        fun onAudioChanged(unmuted: Boolean)
        fun setBlockList(blockList: ArrayList<BlockListModel>)
        fun updateMemo(memo: String)
        fun canReceiveTwitterBonusChanged(canReceive: Boolean)
        fun addChatLogs(chatLogs: JSONArray)
        fun setChatLogs(chatLogs: JSONArray, talentMMId: String)
        fun removeChatsForMember(id: String)
        fun unblockChatsForMember(id: String)
        fun setDynamicViews(model: ViewerModel)
        fun someOneJoined(someone: JSONObject)
    }

    /**
     * Calls for the video fragment. The setter accepts only a FragmentViewerVideo.
     */
    interface FragmentVideoListner {
        fun stopVideo()
        fun onAudioChanged(unmuted: Boolean)
        fun reloadVideo(fromTap: Boolean)
        fun flipVideo()
    }

    fun setFragmentVideoListener(listener: FragmentViewerVideo) {
        fragmentListenerVideo = listener
    }

    fun setFragmentKeyboardListener(listener: FragmentListener?) {
        fragmentListener = listener
    }

    fun setProfileFragmentListener(listener: FragmentProfileListener?) {
        profileFragmentListener = listener
    }

    fun callFlipVideo() {
        fragmentListenerVideo?.flipVideo()
    }

    /**
     * This reload is marked as coming from a tap, unlike reconnectVideo. The background blur is
     * removed only once Picasso has put a drawable in the view.
     */
    fun callReloadVideo() {
        fragmentListenerVideo?.reloadVideo(true)
        if (findViewById<BlurImageView>(R.id.blur_image).drawable != null) {
            findViewById<BlurImageView>(R.id.blur_image).setBlur(0)
        }
    }

    /**
     * These listener fields are all optional. Every forwarding call uses ?. and does nothing until
     * a fragment registers.
     */
    internal var fragmentListenerVideo: FragmentVideoListner? = null
    internal var fragmentListener: FragmentListener? = null
    private var profileFragmentListener: FragmentProfileListener? = null

    private var fragmentTalentListener: FragmentTalentRankingListener? = null
    interface FragmentTalentRankingListener { fun setTalentRanking(list: JSONArray)}
    fun setTalentRankingListener(listener: FragmentTalentRankingListener?) {fragmentTalentListener = listener}

    private var fragmentGiftingLogsListner: FragmentGiftingLogsLisntener? = null
    interface FragmentGiftingLogsLisntener { fun setGiftingLogs(list: JSONArray)}
    fun setGiftingLogsListener(listener: FragmentGiftingLogsLisntener) {fragmentGiftingLogsListner = listener}

    private var fragmentUserListener: FragmentUserListener? = null
    fun setUserRankingListener(listener: FragmentUserListener?) {fragmentUserListener = listener}

    interface FragmentUserListener { fun setUserRanking(list: JSONArray)}

    /**
     * Set by the profile fragment. showDialogForceEnd calls closeDialogs, so that fragment's own
     * dialogs close before the end dialog appears.
     */
    interface FragmentProfileListener {
        fun setTalentProfile(talentProfileModel: TalentProfileModel)
        fun closeDialogs()
        fun galleryClosed()
    }

    /**
     * Profile, gifting, point purchase, brightness and blocked users all go into the same slide-up
     * container. Opening one replaces whichever is there.
     */
    fun showTalentProfile() {
        commitFragmentWithAnimation(FragmentTalentProfile())
    }

    fun galleryClosed() {
        profileFragmentListener?.galleryClosed()
    }

    fun showBlockedUsers() {
        controller.requestBlockedList(true)
    }

    fun showGifting() {
        commitFragmentWithAnimation(FragmentGifting())
    }

    interface GiftingDataListener {
        fun dataChanged()
    }

    fun setGiftingChangedListener(listener: GiftingDataListener) {
        giftingDataListener = listener
    }

    private var giftingDataListener: GiftingDataListener? = null

    /**
     * The flag reaches the fragment as the "isBeforeJoin" argument. It is true when the purchase
     * starts from a paid-broadcast shortage.
     */
    private fun showPointPurchase(isBeforeJoin: Boolean) {
        val fragment = FragmentPointPurchase()
        val bundle = Bundle()
        bundle.putBoolean("isBeforeJoin", isBeforeJoin)
        fragment.arguments = bundle
        commitFragmentWithAnimation(fragment)
    }

    fun showAdjustBrightness() {
        commitFragmentWithAnimation(FragmentBrightnessAdjustment())
    }

    /**
     * The fragment replaces the slide_up_layout content without a back stack entry. The four
     * animations are enter, exit, pop-enter and pop-exit. commitAllowingStateLoss lets controller
     * callbacks commit after onSaveInstanceState without throwing, but such a commit can be lost
     * on restore.
     */
    private fun commitFragmentWithAnimation(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                air.vjsol.macheV.live.R.anim.slide_in_up,
                air.vjsol.macheV.live.R.anim.slide_in_down,
                air.vjsol.macheV.live.R.anim.slide_out_down,
                air.vjsol.macheV.live.R.anim.slide_out_up
            )
            .replace(air.vjsol.macheV.live.R.id.slide_up_layout, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * notificationHandler is shared with showNotification. Clearing it first stops an earlier
     * three-second timer from hiding this banner early, and it also cancels a pending
     * notification-dialog dismissal.
     */
    private fun showNotificationWithSmiley(upper: String, lower: String) {
        notificationHandler.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.tv_upper).text = upper
        findViewById<TextView>(R.id.tv_lower).text = lower
        findViewById<LinearLayout>(R.id.notification_with_smile).visibility = View.VISIBLE
        notificationHandler.postDelayed({
            findViewById<LinearLayout>(R.id.notification_with_smile).visibility = View.GONE
        }, 3000)
    }

    fun closePressed() {
        showDialogClose()
    }

    /**
     * True when no tracked dialog exists or it is not showing.
     */
    fun isDialogDismiss(): Boolean = localDialog?.isShowing != true

    /**
     * The controller's vrcId replaces chatRoomId, and that is the room onConnect joins. Setting
     * videoStarted keeps a later lockOrientation(true) from pinning the screen. The socket opens
     * only after the video fragment transaction is queued.
     */
    override fun startVideo(videoUrl: String, isRadio: Boolean, vrcId: String) {
        chatRoomId = vrcId
        enableRotation()
        videoStarted = true
        val videoFragment = FragmentViewerVideo()
        val bundle = Bundle()
        bundle.putString("videoUrl", videoUrl)
        bundle.putBoolean("isRadio", isRadio)
        videoFragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(air.vjsol.macheV.live.R.id.video_frame_layout, videoFragment)
            .disallowAddToBackStack().commitAllowingStateLoss()
        startSocket()
    }

    /**
     * A guest gets the login-required dialog for "follow". A logged-in user sends the follow
     * request for talentId.
     */
    fun requestFollow(userLoggedIn: Boolean) {
        if (!userLoggedIn) {
            showDialogActionLoginRequired("follow")
        } else {
            controller.requestFollow(talentId)
        }
    }

    /**
     * The flag itself is ignored. The profile is fetched again with shouldShow true, and
     * setTalentProfile then passes the follower state and count to the fragment.
     */
    override fun setFollowed(followed: Boolean) {
        controller.requestTalentProfile(true)
    }


    /**
     * Picasso falls back to default_cover on error. The blur of 5 is applied only after a
     * successful load and only when model.hasVideo is set.
     */
    override fun setDynamicViews(model: ViewerModel) {
        // if success then set background image else set default background
        val imageUrl = if (model.isSuccess) model.bgImgUrl else model.defaultBg

        Picasso.get()
            .load(imageUrl)
            .fit()
            .centerCrop()
            .error(air.vjsol.macheV.live.R.drawable.default_cover)
            .into(findViewById<BlurImageView>(R.id.blur_image), object : Callback {
                override fun onSuccess() {
                    if (model.hasVideo)
                    findViewById<BlurImageView>(R.id.blur_image).setBlur(5)
                }

                override fun onError(e: Exception?) {}
            })
        // While the tutorial is visible, everything below waits in hideTutorial, which calls this
        // method again. The background load above runs again on that second call.
        if (findViewById<ImageView>(R.id.iv_tutorial).visibility == View.VISIBLE) {
            hideTutorial(model)
            return
        }

        // Shows the bonus dialog over any tracked dialog, because showDialogBonusSmiles500 does
        // not check isShowing.
        if (model.bonusSmiles) showDialogBonusSmiles500(model)

        // The gifting lists and isSagawaDone are stored before the gifting listener is told, so a
        // refresh reads the new data.
        talentImageUrl = model.talentImageUrl
        talentName = model.talentName
        smileGiftings = model.smileGifts
        pointGiftings = model.pointGifts
        shippingGiftings = model.shippingGifts
        isSagawaDone = model.isSagawaDone
        giftingDataListener?.dataChanged()

        // enable-disable pager
        findViewById<ScrollDisabledViewPager>(R.id.view_pager).setPagingEnabled(model.isSuccess)

        // The radio image is decoded at 200×200. Passing the old controller lets Fresco reuse the
        // existing drawee controller.
        val request = ImageRequestBuilder
            .newBuilderWithSource(UriUtil.parseUriOrNull(model.radioImgUrl))
            .setResizeOptions(ResizeOptions(200, 200))
            .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
            .build()

        val draweeController = Fresco.newDraweeControllerBuilder()
            .setOldController(findViewById<SimpleDraweeView>(R.id.background_image).controller)
            .setImageRequest(request)
            .build()

        findViewById<SimpleDraweeView>(R.id.background_image).controller = draweeController

        findViewById<SimpleDraweeView>(R.id.background_image).visibility =
            if (model.isRadio) View.VISIBLE else View.GONE

        fragmentListener?.setDynamicViews(model)
        muteOffset(model.isMuted)

        // Video, timer and socket are stopped before the failure dialog is chosen, so nothing
        // keeps playing behind it.
        if (!model.isSuccess) {
            forceStopBroadcast()
            showFailureMessage(model.reason, model.price, model.minute)
        }

        ViewContentProperties().let {
            it.setContentName(talentName)
            Repro.trackViewContent("閲覧", it)
        }
    }

    /**
     * Keeps the tutorial up for at least 4000 ms after the last enter request. If the model
     * arrives 1500 ms after the request, the rest waits another 2500 ms. If it arrives after 5000
     * ms, it runs at once.
     */
    private fun hideTutorial(model: ViewerModel) {

        val currentTime = System.currentTimeMillis()

        if (currentTime - mRequestStartTime >= 4000)  {
            findViewById<ImageView>(R.id.iv_tutorial).visibility = View.GONE
            setDynamicViews(model)
        } else {
            handler.postDelayed(object : Runnable{
                override fun run() {
                    findViewById<ImageView>(R.id.iv_tutorial).visibility = View.GONE
                    setDynamicViews(model)
                }
            }, (4000 - (currentTime - mRequestStartTime)))
        }
    }

    /**
     * A blur of 5 also tells the controller that the broadcast has video. The blur is applied only
     * once an image is loaded.
     */
    fun blurBackground(blur: Int) {
        if (blur == 5) controller.setHasVideo (true)
        if (findViewById<BlurImageView>(R.id.blur_image).drawable != null) {
            findViewById<BlurImageView>(R.id.blur_image).setBlur(blur)
        }
    }

    /**
     * A ticket broadcast always needs a decision. A minute broadcast needs one only when the user
     * has not joined the minute in this session. A logged-in user gets the paid dialog and a guest
     * gets the login-required dialog. Every other reason goes to endViewing.
     */
    private fun showFailureMessage(reason: String, price: String, minute: String) {
        // check for minute reached and show paid details
        val shouldShowPaidDialog = reason == "paid_minute_broadcast" && !MainApplication.appData.isHasJoinedMinute
        if (reason == "paid_ticket_broadcast" || shouldShowPaidDialog) {
            if (MainApplication.preferencesManager.isUserLoggedIn) showDialogPaidBroadcast(reason, price, minute) else showDialogActionLoginRequired("paid_broadcast")
        } else {
            endViewing(reason)
        }
    }

    override fun setChatLogs(logs: JSONArray, talentMMId: String) {
        fragmentListener?.setChatLogs(logs, talentMMId)
    }

    /**
     * Playback, timer and socket stop first. device_denied logs out, opts out of tracking, marks
     * the device denied in app data and in preferences, opens ServiceDeniedActivity and closes
     * this screen. The other listed reasons show an end dialog whose button leaves the room.
     * point_shortage offers a purchase only before the video starts. An unlisted reason stops the
     * broadcast and shows nothing.
     */
    override fun endViewing(reason: String) {
        forceStopBroadcast()
        when (reason) {
            "device_denied" -> {
                MainApplication.preferencesManager.logout()
                Repro.optIn(false)
                MainApplication.appData.isDenied = (true)
                MainApplication.preferencesManager.isDenied = (true)
                val denyIntent = Intent(this, ServiceDeniedActivity::class.java)
                startActivity(denyIntent)
                finish()
            }
            "talent_exit", "broadcast_ended" -> {
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_no_broadcaster_connection))
            }
            "point_shortage" -> {
                if (videoStarted) { // showing video
                    showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_short_point))
                } else {
                    showDialogPointShortage("paid_broadcast")
                }
            }
            "broadcast_end_time_reached" -> showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_broadcast_time_ends))
            "multiple_terminal" -> {
                showDialogForceEnd(getString(air.vjsol.macheV.live.R.string.txt_multiple_terminal))
            }
        }
    }

    private fun forceStopBroadcast() {
        fragmentListenerVideo?.stopVideo() // stop any active video
        controller.stopTimer() // stop any active timer
        if (socket.isInitialized) socket.closeSocket() // close and destroy socket
    }


    override fun removeChatsForMember(id: String) {
        fragmentListener?.removeChatsForMember(id)
    }

    override fun unblockChatsForMember(id: String) {
        fragmentListener?.unblockChatsForMember(id)
    }

    /**
     * Opens the blocked-users fragment only when asked, then hands the list to the fragment and
     * keeps it for blockList.
     */
    override fun setBlockList(list: ArrayList<BlockListModel>, showFragment: Boolean) {
        // open the blocked users fragment when requested
        if (showFragment) {
            commitFragmentWithAnimation(FragmentBlockedUsers())
        }
        fragmentListener?.setBlockList(list)
        blocklist = list // update global blocklist for use
    }

    /**
     * Listeners hear about audio only when the muted state differs from the stored one, and the
     * stored value is updated first. The mute label and memo refresh on every heartbeat.
     */
    override fun heartBeat(memo: String, isMuted: Boolean, bonusSmile50: Boolean) {
        if (isMuted != MainApplication.appData.isMuted) {
            MainApplication.appData.isMuted = (isMuted)
            fragmentListener?.onAudioChanged(isMuted)
            fragmentListenerVideo?.onAudioChanged(isMuted)
        }

        muteOffset(isMuted)

        fragmentListener?.updateMemo(memo)

        if (bonusSmile50) {
            showNotificationWithSmiley(getString(air.vjsol.macheV.live.R.string.smile_entering),  "”50スマイル”を獲得しました")
        }
    }

    /**
     * Shows the mute_offset label while muted and removes it from layout otherwise.
     */
    private fun muteOffset(isMuted: Boolean) {
        if (isMuted) {
            findViewById<TextView>(R.id.mute_offset).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.mute_offset).visibility = View.GONE
        }
    }

    override fun onTwitterShareResult() {
        val upper = getString(air.vjsol.macheV.live.R.string.smile_twitter_post)
        val lower = "+" + getString(air.vjsol.macheV.live.R.string.txt_smile_500)
        showNotificationWithSmiley(upper, lower)
    }

    /**
     * The sent indicator animates in both cases. A failure also shows a notification dialog.
     */
    override fun giftingSent(isSent: Boolean) {
        giftingAnimationHelper.animateGiftingSentIndicator(isSent)
        if (!isSent) showNotification("ギフティングの送信に\n失敗しました")
    }

    /**
     * The protocol is read from appData.model, so a model must be cached by the time the video
     * starts. The listener is attached before init. init runs only the first time, and open comes
     * last so the custom listeners are in place before events arrive.
     */
    override fun startSocket() {
        // start socket here after video is started
        socket.setSocketProtocol(MainApplication.appData.model.socketProtocol)
        socket.setConnectionListener(this)
        if (!socket.isInitialized) socket.init()
        setSocketCustomListeners()
        socket.open()
    }

    override fun setTalentRanking(list: JSONArray) {fragmentTalentListener?.setTalentRanking(list)}

    override fun setUesrRanking(list: JSONArray) {fragmentUserListener?.setUserRanking(list)}

    override fun setGiftingLogs(list: JSONArray) {fragmentGiftingLogsListner?.setGiftingLogs(list)}

    /**
     * Passes the profile to the profile fragment and the follow state, count and show flag to the
     * main fragment.
     */
    override fun setTalentProfile(talentProfileModel: TalentProfileModel, shouldShow: Boolean) {
        profileFragmentListener?.setTalentProfile(talentProfileModel)
        fragmentListener?.onFollowed(
            talentProfileModel.isFollowed,
            talentProfileModel.followersCount,
            shouldShow
        )
    }

    /**
     * The rates are stored in app data before the purchase fragment opens, so the fragment can
     * read them.
     */
    override fun setPointRates(ratesModel: ArrayList<PointRatesModel>, isBeforeJoin: Boolean) {
        MainApplication.appData.pointsModel = (ratesModel)
        showPointPurchase(isBeforeJoin)
    }

    /**
     * Copies the companion isSagawaDone onto the gift before the send request. Rotation is then
     * allowed again after a gift animation pinned it.
     */
    override fun toSendGifting(model: GiftingModel, count: Int) {
        model.isSagawaDone = isSagawaDone
        controller.requestSendGift(model, count)
        enableRotation()
    }

    /**
     * Opens the login screen on tab 1 with a "viewer" referrer, sliding up. This screen stays open
     * underneath.
     */
    private fun callLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("tab", 1)
        intent.putExtra("referrer", "viewer")
        startActivity(intent)
        overridePendingTransition(air.vjsol.macheV.live.R.anim.slide_in_up, air.vjsol.macheV.live.R.anim.slide_out_down)
    }

    internal var active = false
    /**
     * Holds the one dialog this screen tracks. Every show method overwrites it,
     * resetOnDismissDialog sets it back to null when the dialog closes, and back-key, keyboard and
     * isShowing guards all read it.
     */
    internal var localDialog: Dialog? = null
    private var notificationDialog: Dialog? = null
    private var blocklist = ArrayList<BlockListModel>()
    /**
     * Created during field initialisation with this activity as its callback target, so it exists
     * before onCreate uses it.
     */
    internal var controller = ViewerController(this)
    internal val dialogUtils: DialogBroadcasts = DialogBroadcasts(this)
    private var keyboardShown = false
    private var talentImageUrl: String = ""
    private var broadcastId: String = ""
    private var talentName: String = ""
    private var chatRoomId: String = ""
    internal var talentId: String = ""

    /**
     * Returns the stored list itself, so callers see later replacements only by reading the
     * property again.
     */
    val blockList: ArrayList<BlockListModel>
        get() = blocklist

    /**
     * Replaced only in setDynamicViews. Other classes can read them but not assign them.
     */
    var smileGiftings = JSONArray()
        private set
    var pointGiftings = JSONArray()
        private set
    var shippingGiftings = JSONArray()
        private set

    /**
     * Compared with System.currentTimeMillis in hideTutorial, so it holds a wall-clock millisecond
     * value from the controller.
     */
    private var mRequestStartTime: Long = 0

    private val mHideHandler = Handler()
    private val notificationHandler = Handler()
    /**
     * The general-purpose handler is bound to the main looper. onDestroy clears it with the other
     * three.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())

    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    private var videoStarted = false

    /**
     * Does nothing while a tracked dialog is showing, and returns before creating a dialog for any
     * reason other than the two paid kinds. Confirm sends the enter request again with true as its
     * last argument and restarts the tutorial timing. Cancel closes the screen.
     */
    private fun showDialogPaidBroadcast(
        reason: String,
        price: String,
        minute: String = "1"
    ) {
        if (localDialog == null || !localDialog!!.isShowing) {
            var message = ""
            when (reason) {
                "paid_ticket_broadcast" -> {
                    message = getString(air.vjsol.macheV.live.R.string.txt_ticket_broadcast, price)
                }
                "paid_minute_broadcast" -> {
                    message = getString(air.vjsol.macheV.live.R.string.txt_minute_broadcast, minute, price)
                }
                else -> return
            }
            localDialog = dialogUtils.showDialogBroadcast(message, false)
            if (localDialog != null)
                localDialog!!.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this, air.vjsol.macheV.live.R.color.translucentWhite))

            if (localDialog != null)
                localDialog!!.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                    mRequestStartTime = controller.requestEnterBroadcast(talentId, chatRoomId, broadcastId, true)
                    localDialog?.dismiss()
                }
            if (localDialog != null)
                localDialog!!.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener {
                    localDialog?.dismiss()
                    finish()
                }
            resetOnDismissDialog()
            showLocalDialog()
        }
    }

    /**
     * Close clears model.bonusSmiles, so a later setDynamicViews pass with the same model does not
     * open this dialog again.
     */
    private fun showDialogBonusSmiles500(model: ViewerModel) {
        localDialog = dialogUtils.showDialogLoginBonus()

        if (localDialog != null) localDialog!!.findViewById<ImageView>(R.id.close_button)
            ?.setOnClickListener {
                model.bonusSmiles = false
                localDialog?.dismiss()
            }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Returns early if the base no-internet dialog is up or the disconnection dialog already
     * shows. Otherwise it waits one second, and if the screen is still alive it sets
     * isDisconnectionOn and shows the dialog.
     */
    private fun showDialogDisconnection() {
        if (BaseActivity.noInternetDialogOn) return
        if (disconnectionDialog != null) {
            if (disconnectionDialog!!.isShowing) return
        }
        netConHandler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                isDisconnectionOn = true
                disconnectionDialog?.show()
            }
        }, 1000)
    }

    /**
     * Blocked while the disconnection flag is set. Confirm sends the leave request, dismisses,
     * asks the controller about a review for this talent and closes the screen.
     */
    private fun showDialogClose() {
        if (isDisconnectionOn) return
        localDialog =
            dialogUtils.showDialogBroadcast(getString(air.vjsol.macheV.live.R.string.txt_leave_room), true)

        if (localDialog != null)
            localDialog!!.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(
                ContextCompat.getColor(this, air.vjsol.macheV.live.R.color.transparent)
            )

        if (localDialog != null)
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)?.text = "退室する"
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)
                ?.setOnClickListener {
                    controller.requesetLeaveBroacast()
                    localDialog?.dismiss()
                    controller.requestCheckForReview(this@ViewerActivity2, talentId)
                    finish()
                }
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Each known reason has its own message, and an unknown reason returns without a dialog.
     * Confirm starts a point purchase for every reason except gifting_smile, with isBeforeJoin
     * true only for paid_broadcast. Cancel closes the screen for paid_broadcast, and a smile
     * shortage shows no cancel button.
     */
    fun showDialogPointShortage(reason: String) {
        if (localDialog != null) {
            if (localDialog!!.isShowing) return
        }
        var message = ""
        when (reason) {
            "paid_broadcast" -> {
                message =
                    "購入に失敗しました\n\n" + getString(air.vjsol.macheV.live.R.string.txt_short_points_purchase, Utility.getFormattedPoints() + "pt")
            }
            "gifting_smile" -> {
                message = "スマイルが不足しています。"
            }

            "gifting_point" -> {
                message = getString(air.vjsol.macheV.live.R.string.short_points_gifting)

            }
        }
        if (message == "") return

        localDialog =
            dialogUtils.showDialogBroadcast(message, false)
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)
                ?.setOnClickListener {
                    if (reason != "gifting_smile") requestPointPurchase(reason == "paid_broadcast")
                    localDialog?.dismiss()
                }
        }

        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_cancel)
                ?.setOnClickListener {
                    localDialog?.dismiss()
                    if (reason == "paid_broadcast") finish()
                }
        }

        if (reason == "gifting_smile") {
            localDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Replaces any tracked dialog without the isShowing check, and closes the profile fragment's
     * dialogs, so the end message always shows. Its only button leaves the room, checks for a
     * review and closes the screen.
     */
    private fun showDialogForceEnd(title: String) {
        localDialog = dialogUtils.showDialogBroadcast(title, false)

        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)?.text =
                getString(air.vjsol.macheV.live.R.string.txt_close)
            localDialog!!.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
            localDialog!!.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)
                ?.setOnClickListener {
                    controller.requesetLeaveBroacast()
                    localDialog?.dismiss()
                    controller.requestCheckForReview(this@ViewerActivity2, talentId)
                    finish()
                }
        }
        resetOnDismissDialog()
        profileFragmentListener?.closeDialogs()
        localDialog?.dismiss()
        showLocalDialog()
    }

    /**
     * The "blocked" notification is shown before the block request is sent.
     */
    fun showDialogBlockUser(id: String, imgUrl: String, name: String) {
        localDialog = dialogUtils.showBlockDialog(
            imgUrl,
            name
        )

        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(air.vjsol.macheV.live.R.id.tv_confirm)?.setOnClickListener {
                showNotification("ブロックしました")
                controller.requestBlockUser(id)
                localDialog?.dismiss()
            }
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Returns early if a tracked dialog is showing or the action is unknown. Only paid_broadcast
     * is non-dismissable, and its cancel button closes the screen. Confirm dismisses and opens the
     * login screen.
     */
    fun showDialogActionLoginRequired(action: String) {
        if (localDialog != null) {
            if (localDialog!!.isShowing) return
        }
        var message = ""
        when (action) {
            "twitter_share" -> message = getString(air.vjsol.macheV.live.R.string.txt_require_login_twitter)
            "comment" -> message = getString(air.vjsol.macheV.live.R.string.txt_require_login_comment)
            "gifting" -> message = getString(air.vjsol.macheV.live.R.string.txt_require_login_gifting)
            "follow" -> message = getString(air.vjsol.macheV.live.R.string.txt_follow_talent)
            "paid_broadcast" -> message = getString(air.vjsol.macheV.live.R.string.txt_require_login_paid)
        }
        if (message == "") return
        val dismissable: Boolean = action != "paid_broadcast"
        localDialog =
            dialogUtils.showDialogBroadcast(message, dismissable)
        if (!dismissable) {
            if (localDialog != null) {
                localDialog!!.findViewById<TextView>(R.id.tv_cancel)
                    ?.setOnClickListener {
                        localDialog?.dismiss()
                        finish()
                    }
            }
        }
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                localDialog?.dismiss()
                callLogin()
            }
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Shows no cancel button. Confirm dismisses the dialog and then calls the caller's listener.
     */
    fun showDialogPointPurchaseSuccess(dismissListener: DialogInterface.OnDismissListener) {
        localDialog =
            dialogUtils.showDialogBroadcast("ご購入ありがとうございます。\nポイントが追加されました。", false)
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        }

        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)
                ?.setOnClickListener {
                    localDialog?.dismiss()
                    dismissListener.onDismiss(localDialog)
                }
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Confirm starts linking inside the web view and shows its container. Results come back
     * through success or error, which both hide it again.
     */
    private fun showDialogTwitterLinking() {
        val title = getString(air.vjsol.macheV.live.R.string.txt_twitter_collabo_title)
        val message = getString(air.vjsol.macheV.live.R.string.txt_twitter_coop)
        localDialog = dialogUtils.showDialogWithTitle(title, message, true)
        if (localDialog != null)
            localDialog!!.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(
                ContextCompat.getColor(this, air.vjsol.macheV.live.R.color.transparent)
            )
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                findViewById<ViewerWebview>(R.id.web_view).startTwitterLinking()
                findViewById<LinearLayout>(R.id.web_view_container).visibility = View.VISIBLE
                localDialog?.dismiss()
            }
        }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * A blank message is ignored and the dialog stays open. Otherwise the share text is the
     * message, a newline and the talent image URL. FLAG_NOT_FOCUSABLE is cleared after showing so
     * the tweet field can take focus and the keyboard.
     */
    private fun showTwitterDialog() {
        localDialog = dialogUtils.showTwitterDialog(talentImageUrl, talentName)
        if (localDialog != null) {
            localDialog!!.findViewById<TextView>(R.id.tweet_post)?.setOnClickListener {
                val msg: String = localDialog?.findViewById<EditText>(R.id.tweet_message)?.text.toString()
                if (msg.isNotBlank()) {
                    controller.requestTwitterShare("$msg\n$talentImageUrl")
                    localDialog?.dismiss()
                }
            }
        }
        resetOnDismissDialog()
        showLocalDialog()
        localDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Call this after every assignment to localDialog. A closed dialog then no longer blocks the
     * isShowing guards in the other show methods.
     */
    private fun resetOnDismissDialog() {
        if (localDialog != null) {
            localDialog!!.setOnDismissListener { localDialog = null }
        }
    }

    /**
     * Resize mode keeps the input above the keyboard. The comment field loses focus so keyboard
     * changes are treated as the dialog's. Non-numeric input keeps the dialog open: "12" sends 12
     * gifts, while "abc" gives null and sends nothing.
     */
    fun showGiftInputDialog(model: GiftingModel) {
        localDialog = dialogUtils.showGiftingInputDialog(model)

        if (localDialog != null)
            localDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        if (localDialog != null) {
            localDialog!!.findViewById<CustomEditTextCallback>(R.id.gift_input)?.requestFocus()
        }

        findViewById<EditText>(R.id.et_comment)?.clearFocus()

        if (localDialog != null)
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)
                ?.setOnClickListener {
                    val input = localDialog?.findViewById<EditText>(R.id.gift_input)?.text.toString()
                    val count = input.toIntOrNull()
                    if (count != null) {
                        toSendGifting(model, count)
                        localDialog?.dismiss()
                    }
                }
        resetOnDismissDialog()

        // This dialog is shown directly and skips showLocalDialog's system-UI pass on its window,
        // but the activity's bars are still re-hidden. It is made focusable afterwards for typing.
        if (localDialog != null) localDialog!!.show()

        hideOnStart()
        localDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    fun showDialogGiftingDetail(model: GiftingModel) {
        localDialog = dialogUtils.showDialogGiftingDetail(model)
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Confirm sets the companion processingSagawa flag and then opens the gift count input for the
     * same gift.
     */
    fun showSagawaDialog(model: GiftingModel) {
        localDialog = dialogUtils.showSagawaDialog()
        if (localDialog != null)
            localDialog!!.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                processingSagawa = true
                localDialog?.dismiss()
                showGiftInputDialog(model)
            }
        resetOnDismissDialog()
        showLocalDialog()
    }

    /**
     * Only one notification dialog exists at a time, so a new message dismisses the old one and
     * cancels its timer. A tap dismisses it early, and otherwise it closes after 3000 ms if the
     * screen is still alive.
     */
    fun showNotification(message: String) {
        if (notificationDialog != null && notificationDialog!!.isShowing) notificationDialog!!.dismiss()
        notificationHandler.removeCallbacksAndMessages(null)

        notificationDialog = dialogUtils.showNotificationDialog(message)

        if (notificationDialog != null) notificationDialog!!.findViewById<LinearLayout>(R.id.ll_container_dialog_notf)
            ?.setOnClickListener {
                notificationDialog?.dismiss()
            }

        showDialogNotification()
        notificationHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!this@ViewerActivity2.isFinishing && !this@ViewerActivity2.isDestroyed)
                    notificationDialog?.dismiss()
            }
        }, 3000)
    }

    private fun showDialogNotification() {
        if (!this.isFinishing && !this.isDestroyed) notificationDialog?.show()
        // The smile banner is hidden so the two notices never overlap.
        findViewById<LinearLayout>(R.id.notification_with_smile).visibility = View.GONE
    }

    /**
     * Showing is skipped while the screen is finishing or destroyed. After 100 ms the dialog's own
     * window hides the system UI, and the activity's bars are re-hidden too.
     */
    private fun showLocalDialog() {
        if (!this.isFinishing && !this.isDestroyed) localDialog?.show()
        findViewById<LinearLayout>(R.id.notification_with_smile).visibility = View.GONE
        Handler().postDelayed(object : Runnable {
            override fun run() { if (localDialog != null) Utility.hideSystemUI(localDialog!!.window) }
        }, 100)
        hideOnStart()
    }

    fun unblockUser(id: String) {
        controller.requestUnblockUser(id)
    }

    fun sendChat(chat: String) {
        controller.requestSendMesage(chat)
    }

    fun requestTalentRanking() {controller.requestTalentRanking()}

    fun requestUserRanking() {controller.requestUserRanking()}

    fun requestGiftingLogs() {controller.requestGiftingLogs()}

    fun requestTalentProfile() {
        controller.requestTalentProfile(false)
    }

    fun requestPointPurchase(isBeforeJoin: Boolean) {
        controller.requestPointPurchase(isBeforeJoin)
    }

    /**
     * A stored access token means the account is already linked and the compose dialog opens.
     * Otherwise the linking dialog opens first.
     */
    fun shareTwitter() {
        if (MainApplication.preferencesManager.accessToken != "") {
            showTwitterDialog()
        } else {
            showDialogTwitterLinking()
        }
    }

    override fun startWeb() {findViewById<ContentLoadingProgressBar>(R.id.progress_bar)?.show()}

    override fun finishWeb() {findViewById<ContentLoadingProgressBar>(R.id.progress_bar)?.hide()}

    /**
     * The token and secret are stored before anything else. The link-bonus banner shows only when
     * linkBonus is set and fewer than 10000 smiles remain: 9990 shows it, 10000 does not. The
     * fragment then learns whether the share bonus is still available.
     */
    override fun success(
        token: String,
        secret:String,
        name: String,
        img: String,
        twitterBonus: Boolean,
        linkBonus: Boolean
    ) {
        MainApplication.preferencesManager.accessToken=token
        MainApplication.preferencesManager.accessTokenSecret = secret
        if (linkBonus && MainApplication.preferencesManager.smileRemain < 10000) {
            val upper = getString(air.vjsol.macheV.live.R.string.smile_twitter)
            showNotificationWithSmiley(upper, "+100" + getString(air.vjsol.macheV.live.R.string.smile_fifty))
        }
        findViewById<LinearLayout>(R.id.web_view_container).visibility = View.GONE
        fragmentListener?.canReceiveTwitterBonusChanged(twitterBonus)
    }

    override fun error(error: String) {
        findViewById<LinearLayout>(R.id.web_view_container).visibility = View.GONE
        showNotification(error)
    }

    /**
     * Pins the current orientation so a rotation does not interrupt the animation.
     */
    fun animateGifting(model: GiftingModel) {
        lockOrientation(false)
        giftingAnimationHelper.animateSendGifts(model)
    }

    override fun onConnect() {
        Log.d("[MV_SOCKET]", "onConnect")
        // Joins the room id that startVideo stored from the controller.
        socket.emit("joinVCR", chatRoomId)
    }

    override fun onReconnect() {
        Log.d("[MV_SOCKET]","onReconnect")
    }

    override fun onError() {
        Log.d("[MV_SOCKET]","onError")
    }

    override fun onDisconnect() {
        Log.d("[MV_SOCKET]","onDisconnect")
    }

    override fun communicationError() {
    }

    /**
     * Created with the activity. Closing is guarded by isInitialized both here and in
     * forceStopBroadcast.
     */
    private val socket: Socket = Socket()


    /**
     * Each handler expects its first argument to be a JSONObject and ignores calls with no
     * arguments. Every event except stopVCR is logged under its own tag.
     */
    private fun setSocketCustomListeners() {

        // received on chat
        socket.addCustomEventListener("socketChats", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    val chat = args[0] as JSONObject
                    // A single live chat is wrapped in a one-item array, so live and batch chats
                    // use the same addChatLogs path.
                    fragmentListener?.addChatLogs(JSONArray().put(chat))
                    Log.d("[MV_SOCKET][CHATS]", chat.toString())
                }
            }
        })

        // received on gifting
        socket.addCustomEventListener("socketGifts", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    val gifts = args[0] as JSONObject
                    if (gifts.has("giftings")) {
                        val giftings = gifts.optJSONArray("giftings")
                        // A payload whose giftings is missing or not an array becomes an empty
                        // array before the animation helper gets it.
                        giftingAnimationHelper.processReceivedGifts(giftings ?: JSONArray())
                    }
                    Log.d("[MV_SOCKET][GIFTS]", gifts.toString())
                }
            }
        })

        // user joined
        socket.addCustomEventListener("socketSomeone", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    val someone = args[0] as JSONObject
                    fragmentListener?.someOneJoined(someone)
                    Log.d("[MV_SOCKET][SOMEONE]", someone.toString())
                }
            }
        })

        // Viewer and talent new review end
        socket.addCustomEventListener("socketNewReviewEnd", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    // The nullable cast lets a null payload reach the controller as an empty
                    // object instead of null.
                    val someone = args[0] as JSONObject?
                    controller.changeReviewEnd(someone ?: JSONObject())
                    Log.d("[MV_SOCKET][REVIEW]", someone.toString())
                }
            }
        })

        // someone who is on watchers list
        socket.addCustomEventListener("socketAll", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    Log.d("[MV_SOCKET][ALL]", args[0].toString())
                }
            }
        })

        // talent stopped streaming
        socket.addCustomEventListener("stopVCR", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                // Any stopVCR event ends viewing as broadcast_ended, whatever its arguments.
                endViewing("broadcast_ended")
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while a tracked dialog shows. Otherwise it opens the leave
            // confirmation instead of closing the screen, and other keys go to the default
            // handling.
            if (localDialog != null && localDialog!!.isShowing) return true
            closePressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun reconnectVideo() {
        fragmentListenerVideo?.reloadVideo(false)
    }


    private val netConHandler = Handler()

    /**
     * Losing the network dismisses the notification dialog while the screen is alive. Regaining it
     * reloads the video as not from a tap. The base class is told last in both cases.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (!isConnected) {
            if (!this.isFinishing && !this.isDestroyed) {
                notificationDialog?.dismiss()
            }
        } else {
            // reconnect
            reconnectVideo()
        }
        super.onNetworkConnectionChanged(isConnected)
    }


    /**
     * These values are shared by every instance and outlive each activity. isSagawaDone is set in
     * setDynamicViews and copied onto gifts, processingSagawa is set by the Sagawa dialog, and
     * isDisconnectionOn is reset in onCreate.
     */
    companion object {
        /**
         * The delay in milliseconds that hide() waits before hiding the system bars.
         */
        private const val UI_ANIMATION_DELAY = 1000L
        var isSagawaDone = false
        var processingSagawa = false
        var isDisconnectionOn = false
    }
}
