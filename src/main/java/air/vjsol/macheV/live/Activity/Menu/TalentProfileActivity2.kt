/*
 * Shows one talent's profile screen and drives the overlays, dialogs, sharing and photo downloads
 * that start from it. TalentProfileController2 is built with the talent id and this activity as
 * its listener. onCreate and every pull-to-refresh call onRefresh, which asks the controller for
 * the profile and hides the header, pager, tabs and bottom bar until setDynamicViews fills and
 * shows them again; the other listener overrides fill the gallery, shopping, event and
 * related-talent lists. Gallery, download-list and confirmation overlays are committed into the
 * pop-up container, and while they are open the Slidr edge swipe and the swipe-to-refresh are
 * turned off until galleryClosed turns them back on. Most dialogs share the single localDialog
 * slot and return early when a dialog is already showing.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.LoginActivity
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.FollowersAdapter
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.ProfileAwardsAdapter
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.ProfileEventsAdapter
import air.vjsol.macheV.live.Adapters.Top.SectionsPagerAdapter
import air.vjsol.macheV.live.Constants
import air.vjsol.macheV.live.Controller.Menu.TalentProfileController2
import air.vjsol.macheV.live.CustomView.CustomWebView
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Menu.TalentProfile.DownloadConfirmationFragment
import air.vjsol.macheV.live.Fragment.Menu.TalentProfile.DownloadListFragment
import air.vjsol.macheV.live.Fragment.Menu.TalentProfile.ProfileGalleryFragment2
import air.vjsol.macheV.live.Fragment.Menu.TalentProfile.ShoppingFragment
import air.vjsol.macheV.live.Fragment.Viewer.DownloadListGalleryFragment
import air.vjsol.macheV.live.Fragment.Viewer.FragmentPointPurchase
import air.vjsol.macheV.live.Fragment.Viewer.FragmentViewerGallery
import air.vjsol.macheV.live.HomePage
import air.vjsol.macheV.live.Listener.AppBarStateChangeListener
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentFollowersFragmentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentModel
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.PermissionUtils
import air.vjsol.macheV.live.Utility.Utility

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.emoji.widget.EmojiTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the controller's listener and as the callback target for the events and followers
 * adapters, the refresh layout and the buttons in the bottom bar and header.
 */
class TalentProfileActivity2 : BaseActivity(),
    TalentProfileController2.TalentProfileListener,
    ProfileEventsAdapter.ProfileEventCallback,
    SwipeRefreshLayout.OnRefreshListener,
    FollowersAdapter.FollowerListCallback,
    View.OnClickListener {

    /**
     * Created in onCreate from the intent's talent id, and null before that. Every profile,
     * follow, purchase and redownload request goes through it.
     */
    private var controller: TalentProfileController2? = null
    private var profileAwardsAdapter: ProfileAwardsAdapter? = null
    private var profileEventsAdapter: ProfileEventsAdapter? = null
    private var profileRelatedAdapter: FollowersAdapter? = null
    private var shareDialog: ShareDialog? = null
    /**
     * The last profile delivered to setDynamicViews, and null until the first load finishes. The
     * share text, profile URL, gallery and downloadEvents getters read from it with fallbacks.
     */
    private var model: TalentModel? = null
    /**
     * Read from the intent in onCreate, then replaced by the id in each loaded model. It is passed
     * on to the viewer, follower and comment screens and used for follow requests.
     */
    private var talentId = ""
    /**
     * Forwarded unchanged to ViewerActivity2 when the user enters the room. When the extra is
     * missing it falls back to "0".
     */
    private var chatRoomId = ""
    private var broadcastId = ""
    /**
     * The one slot shared by the login, redownload, points, purchase, failure, schedule and share
     * dialogs. The guard at the top of most show methods keeps a second dialog from replacing one
     * that is visible.
     */
    private var localDialog: Dialog? = null
    /**
     * Kept apart from localDialog so that a follow notification can appear over another dialog.
     * showNotification auto-dismisses it after 3 seconds.
     */
    private var notificationDialog: Dialog? = null
    /**
     * Both storage permissions are requested before startDownload enqueues any file.
     */
    private val mRequiredPermission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Holds the photos of a download that is waiting for the permission prompt, so that
     * onRequestPermissionsResult can resume it. startDownload clears it once every file is
     * enqueued.
     */
    private var downloadedPhotos: JSONArray? = null
    private var dir: String? = null
    /**
     * The event download that the download list, confirmation and gallery overlays work on. Those
     * fragments read it back through getDownloadItems.
     */
    private var downloadItem: ProfileFragmentModel.EventsDownload? = null
    /**
     * Makes the live or today status bubble appear at most once per activity instance, even when
     * later refreshes still report a broadcast.
     */
    private var bubbleHasShown = false
    /**
     * The latest state reported by the app bar listener. Only EXPANDED lets swipe-to-refresh run
     * and lets the layout listener re-enable the web view.
     */
    private var appbarState = AppBarStateChangeListener.State.IDLE
    /**
     * The time of the last accepted click. onClick uses it to ignore taps that come within 1000 ms
     * of the previous accepted tap, and itemClicked reads it for the same check.
     */
    private var mLastClickTime: Long = 0

    private val followersModel = TalentFollowersFragmentModel().FollowersModel()
    private val awardsModel = ProfileFragmentModel().AwardsModel()
    private val eventsModel = ProfileFragmentModel().EventsModel()
    private val dialogUtils = DialogBroadcasts(this)
    /**
     * Carries the 3-second bubble-hide and notification-dismiss runnables. showNotification and
     * finish clear every pending message on it, and that also cancels a bubble hide that has not
     * run yet.
     */
    private val notificationHandler = Handler()

    /**
     * Set to true for 1 second after an event page starts loading into the web view. During that
     * second onClick and itemClicked ignore input.
     */
    private var webViewLoading = false
    private val handler = Handler()
    /**
     * True while an overlay has locked the Slidr edge swipe. The web view's layout listener checks
     * it so that it does not unlock the swipe underneath an open overlay.
     */
    private var isLocked = false

    var slidrInterface: SlidrInterface? = null

    companion object {
        /**
         * Kept in the companion object, so its value is shared by every instance and outlives this
         * activity. It is set to false here when the user moves on to buy points.
         */
        var shouldRefresh = true
    }

    /**
     * The adapters are created before initViewPager because that method attaches them to the
     * recyclers. setupTabIcons runs after the pager adapter exists, because the tabs it styles
     * only appear once the pager has pages.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talent_profile2)

        // Moves the refresh spinner so it starts at 220 px and comes to rest at 250 px from the
        // top, with no scaling.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setProgressViewOffset(false, 220, 250)

        // Swipe-to-close only reacts to drags that begin within 5 percent of the screen width from
        // the edge, so horizontal gestures in the middle of the screen stay with the pager.
        val config = SlidrConfig.Builder()
            .edge(true)
            .edgeSize(0.05f)
            .build()

        slidrInterface = Slidr.attach(this, config)

        val actionBar = supportActionBar
        actionBar?.elevation = 0f

        shareDialog = ShareDialog(this)

        // Each extra that is missing gets a fixed fallback. The controller below is built with
        // this id, so it has to be read first.
        talentId = intent.getStringExtra("talent_id") ?: "661"
        chatRoomId = intent.getStringExtra("chat_room_id") ?: "0"
        broadcastId = intent.getStringExtra("broadcast_id") ?: ""

        controller = TalentProfileController2(talentId, this)
        profileAwardsAdapter = ProfileAwardsAdapter(this)
        profileEventsAdapter = ProfileEventsAdapter(this)
        profileRelatedAdapter = FollowersAdapter(this)

        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.view_pager))
        // The selected tab shows its icon in its own colours and the unselected tab is tinted
        // gray. setupTabIcons tints tab 1 gray at the start because tab 0 begins selected.
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.icon?.setTintList(null)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.icon?.setTint(Color.GRAY)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // A second tab listener is added alongside the tinting listener above, and both run on
        // every tab change.
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TalentProfileTabListener(this))
        initViewPager()
        setupTabIcons()
        initWebView()

        // Swipe-to-refresh works only while the app bar is fully expanded. In any other state a
        // downward drag scrolls the header back into view instead of starting a reload.
        findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onOffsetChanged(offset: Int) {

            }

            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                val swipeRefresh: SwipeRefreshLayout = findViewById(R.id.swipe_refresh)
                swipeRefresh.isEnabled = (state == State.EXPANDED)
                appbarState = state
            }
        })

        // Before the viewer opens, the shared app data is cleared of any earlier broadcast's
        // model, join flag and chats. REORDER_TO_FRONT brings an existing viewer to the front
        // rather than stacking a new one, and the result comes back with request code 102.
        findViewById<LinearLayout>(R.id.enter_room).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val appData = MainApplication.appData
                appData.model = null
                appData.isHasJoinedMinute = false
                appData.broadcastChats = null

                val intent = Intent(this@TalentProfileActivity2, ViewerActivity2::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("talent_id", talentId)
                intent.putExtra("chat_room_id", chatRoomId)
                intent.putExtra("broadcast_id", broadcastId)
                startActivityForResult(intent, 102)
            }
        })
        findViewById<LinearLayout>(R.id.follow_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button is disabled right away so that a double tap cannot send two requests.
                // setFollowed, or any button in the login dialog, enables it again.
                findViewById<LinearLayout>(R.id.follow_btn).isEnabled = false
                val preferencesManager = MainApplication.preferencesManager
                if (preferencesManager.isUserLoggedIn) {
                    requestFollow()
                } else {
                    val loginMessage = getString(R.string.txt_follow_talent)
                    showDialogActionLoginRequired(loginMessage)
                }
            }
        })
        findViewById<LinearLayout>(R.id.follow_button_container).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.event_schedule_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.comment_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.share_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.see_more).setOnClickListener(this)
        findViewById<ImageButton>(R.id.back).setOnClickListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)

        dir = getExternalFilesDir(null).toString() + "/" + Environment.DIRECTORY_PICTURES + "/MacheTV"

        // Starts the first profile load. Until it completes, the header and pager stay hidden.
        onRefresh()
    }

    override fun onClick(v: View?) {
        // For example, an accepted tap at 5000 ms blocks a tap at 5600 ms, while one at 6100 ms
        // goes through. The timestamp only advances for taps that are accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        if (!webViewLoading) {
            mLastClickTime = SystemClock.elapsedRealtime()
            when (v?.id) {
                R.id.follow_button_container -> showFollowerActivity()
                R.id.event_schedule_btn -> showDialogSchedule()
                R.id.comment_btn -> showCommentActivity()
                R.id.share_btn -> showDialogShare()
                R.id.see_more -> toggleDetails()
                R.id.back -> finish()
            }
        }
    }

    /**
     * When the preferences report the user as registered, the activity jumps to HomePage after 500
     * ms, clearing the activities above it, and then closes itself. This runs on every resume.
     */
    public override fun onResume() {
        super.onResume()
        if (MainApplication.preferencesManager.isRegistered) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val i = Intent(this@TalentProfileActivity2, HomePage::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    finish()
                }
            }, 500L)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If any permission is refused, the failure dialog appears and downloadedPhotos is kept.
        // If all are granted, the pending photos go back through startDownload.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                val message = getString(R.string.txt_download_access_failed)
                showDialogDownloadFailed(message)
                return
            }
        }
        downloadedPhotos?.let { startDownload(it) }
    }

    private fun initWebView() {
        // This listener runs on every layout pass. While the web view is visible it is disabled
        // and the edge swipe is locked. While it is hidden and the app bar is expanded, only the
        // web view is enabled again. In the remaining hidden case the swipe is unlocked, unless an
        // overlay holds isLocked.
        findViewById<CustomWebView>(R.id.web_view).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val webView: CustomWebView = findViewById(R.id.web_view)
                if (webView.visibility == View.VISIBLE) {
                    webView.isEnabled = false
                    slidrInterface?.lock()
                } else if (appbarState == AppBarStateChangeListener.State.EXPANDED) {
                    webView.isEnabled = true
                } else if (webView.visibility != View.VISIBLE && !isLocked) {
                    slidrInterface?.unlock()
                }
            }
        })
        // Starts the web view's own initial load with this activity as the context.
        findViewById<CustomWebView>(R.id.web_view).load(this)
    }

    /**
     * Switches between the collapsed form, with the details panel hidden, the intro cut to 2 lines
     * and the expand label, and the expanded form, with the panel shown, no line limit and the
     * close label.
     */
    private fun toggleDetails() {
        val details: LinearLayout = findViewById(R.id.details)
        if (details.visibility == View.VISIBLE) {
            details.visibility = View.GONE
            findViewById<EmojiTextView>(R.id.intro_explanation).maxLines = 2
            findViewById<TextView>(R.id.see_more).text = " …もっとみる"
        } else {
            details.visibility = View.VISIBLE
            findViewById<EmojiTextView>(R.id.intro_explanation).maxLines = Integer.MAX_VALUE
            findViewById<TextView>(R.id.see_more).text = "閉じる"
        }
    }

    private fun initViewPager() {
        // The page order matters: position 0 is the gallery and position 1 is shopping.
        // setGallery, setDownloadEvents and galleryClosed find the current page's fragment by the
        // tag android:switcher:<pager id>:<position>.
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(ProfileGalleryFragment2(), "")
        adapter.addFragment(ShoppingFragment(), "")

        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = adapter
        findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()

        // Each recycler gets its own vertical, non-reversed layout manager, because one layout
        // manager cannot be attached to two RecyclerViews.
        val awardsLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerViewEmptySupport>(R.id.awards_recycler).layoutManager = awardsLayoutManager
        findViewById<RecyclerViewEmptySupport>(R.id.awards_recycler).adapter = profileAwardsAdapter

        val eventsLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerViewEmptySupport>(R.id.events_recycler).layoutManager = eventsLayoutManager
        findViewById<RecyclerViewEmptySupport>(R.id.events_recycler).adapter = profileEventsAdapter

        val relatedLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerViewEmptySupport>(R.id.related_recycler).layoutManager = relatedLayoutManager
        findViewById<RecyclerViewEmptySupport>(R.id.related_recycler).adapter = profileRelatedAdapter
    }

    private fun setupTabIcons() {
        findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.setIcon(R.drawable.black_gallery_2)
        findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.setIcon(R.drawable.black_shopping_cart)
        findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.icon?.setTint(Color.GRAY)
    }

    /**
     * Fills the whole profile from one model. Calls to setFollowed from here pass false, so a
     * refresh updates the button without showing a notification.
     */
    public override fun setDynamicViews(model: TalentModel) {
        this.talentId = model.talentId
        this.model = model

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

        Picasso.get()
            .load(model.talentImageUrl)
            .fit()
            .centerCrop()
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(findViewById<CircleImageView>(R.id.civ_talent_image))

        // The cover image is decoded at about 200 by 200 pixels and renders progressively. Passing
        // the old controller lets Fresco reuse it when the view is refreshed.
        val coverPhotoRequest = ImageRequestBuilder.newBuilderWithSource(
            UriUtil.parseUriOrNull(model.coverPhotoUrl))
            .setProgressiveRenderingEnabled(true)
            .setResizeOptions(ResizeOptions(200, 200))
            .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
            .build()
        val controller = Fresco.newDraweeControllerBuilder().setOldController(findViewById<SimpleDraweeView>(R.id.talent_cover).controller)
            .setImageRequest(coverPhotoRequest)
            .setAutoPlayAnimations(false)
            .build()
        findViewById<SimpleDraweeView>(R.id.talent_cover).controller = controller

        findViewById<TextView>(R.id.header_title).text = model.talentName

        findViewById<TextView>(R.id.tv_talent_name).text = model.talentName
        findViewById<TextView>(R.id.tv_twitter_name).text = model.furiganaName

        setFollowed(model.isFollowed, false)

        // The bubble appears only on the first load that reports a broadcast. For example,
        // "is_live" shows the live label on the first load; a refresh that still reports "is_live"
        // falls to the else branch and hides the bubble. "is_today" shows the start time instead.
        if (model.liveBroadcast == "is_live" && !bubbleHasShown) {
            findViewById<TextView>(R.id.broadcast_status).backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.eb008c)
            findViewById<View>(R.id.tail).backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.eb008c)
            findViewById<TextView>(R.id.broadcast_status).text = "NOW ON LIVE"
            findViewById<RelativeLayout>(R.id.broadcast_status_container).visibility = View.VISIBLE
            bubbleHasShown = true
        } else if (model.liveBroadcast == "is_today" && !bubbleHasShown) {
            findViewById<TextView>(R.id.broadcast_status).backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.dark_orange)
            findViewById<View>(R.id.tail).backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.dark_orange)
            findViewById<TextView>(R.id.broadcast_status).text = "本日${model.liveBroadcastStart}～"
            findViewById<RelativeLayout>(R.id.broadcast_status_container).visibility = View.VISIBLE
            bubbleHasShown = true
        } else {
            findViewById<RelativeLayout>(R.id.broadcast_status_container).visibility = View.INVISIBLE
        }

        // Each detail row is shown only when its field is not empty. hasBasicInfo reads these
        // visibilities below, so these lines must run before basic_info is set.
        findViewById<LinearLayout>(R.id.nickname_container).visibility = if (model.nickName.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.catchphrase_container).visibility = if (model.catchPhase.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.prefecture_container).visibility = if (model.prefecture.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.height_container).visibility = if (model.height.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.vital_statistics_container).visibility = if (model.vitalStats.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.shoe_size_container).visibility = if (model.shoeSize.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.clothes_size_container).visibility = if (model.clothesSize.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.blood_type_container).visibility = if (model.bloodType.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.birthday_container).visibility = if (model.birthday.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.skill_container).visibility = if (model.skill.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.hobby_container).visibility = if (model.hobby.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.homepage_container).visibility = if (model.officialUrl.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.twitter_id_container).visibility = if (model.twitterName.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.blog_container).visibility = if (model.blogUrl.isEmpty()) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.career_container).visibility = if (model.career.isEmpty()) View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.nickname).text = model.nickName
        findViewById<TextView>(R.id.catchphrase).text = model.catchPhase
        findViewById<TextView>(R.id.prefecture).text = model.prefecture
        findViewById<TextView>(R.id.height).text = model.height
        findViewById<TextView>(R.id.vital_statistics).text = model.vitalStats
        findViewById<TextView>(R.id.shoe_size).text = model.shoeSize
        findViewById<TextView>(R.id.clothes_size).text = model.clothesSize
        findViewById<TextView>(R.id.blood_type).text = model.bloodType
        // Birthday and age are joined with no separator, so any spacing or brackets have to come
        // from the model's values.
        findViewById<TextView>(R.id.birth_day).text = "${model.birthday}${model.age}"
        findViewById<TextView>(R.id.skill).text = model.skill
        findViewById<TextView>(R.id.hobby).text = model.hobby
        findViewById<TextView>(R.id.homepage).text = model.officialUrl
        findViewById<TextView>(R.id.homepage).isClickable = true
        findViewById<TextView>(R.id.homepage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(model.officialUrl))
                startActivity(httpIntent)
            }
        })
        // The link is built from the handle, so an empty twitterName still gives a link to the
        // site root, but its row has already been hidden above.
        findViewById<TextView>(R.id.twitter_id).text = "@${model.twitterName}"
        findViewById<TextView>(R.id.twitter_id).isClickable = true
        findViewById<TextView>(R.id.twitter_id).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val twitterIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/${model.twitterName}"))
                startActivity(twitterIntent)
            }
        })
        findViewById<TextView>(R.id.blog).text = model.blogUrl
        findViewById<TextView>(R.id.blog).isClickable = true
        findViewById<TextView>(R.id.blog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val blogIntent = Intent(Intent.ACTION_VIEW, Uri.parse(model.blogUrl))
                startActivity(blogIntent)
            }
        })
        findViewById<TextView>(R.id.career).text = model.career
        findViewById<LinearLayout>(R.id.basic_info).visibility = if (hasBasicInfo()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tv_follower_count).text = model.followerCount
        findViewById<TextView>(R.id.tv_following_count).text = model.followedCount

        // The awards section is hidden when the parsed list is empty, and the adapter is given the
        // list either way.
        val awardsList = this.awardsModel.createAwardsList(model.awardsHistory)
        this.profileAwardsAdapter?.setItems(awardsList)
        findViewById<View>(R.id.award_history).visibility = if (awardsList.size < 1) View.GONE else View.VISIBLE

        findViewById<View>(R.id.talent_header).visibility = View.VISIBLE
        findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.tabs_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.VISIBLE

        findViewById<EmojiTextView>(R.id.intro_explanation).text = model.comment

        // Captured when this method runs. The events and related sections get their visibility
        // from their own callbacks, so this value reflects whatever those sections showed at that
        // moment.
        val detailsVisible = hasBasicInfo() ||
                findViewById<View>(R.id.award_history).visibility == View.VISIBLE ||
                findViewById<View>(R.id.participating_events).visibility == View.VISIBLE ||
                findViewById<View>(R.id.related_talents).visibility == View.VISIBLE

        // Posting waits for the text to be laid out, so that lineCount is known. An intro of 1
        // line with no other details shows everything and hides the toggle. A 3-line intro, or any
        // visible details, collapses to 2 lines behind the expand label.
        findViewById<EmojiTextView>(R.id.intro_explanation).post(object : Runnable {
            override fun run() {
                if (findViewById<EmojiTextView>(R.id.intro_explanation).lineCount > 2 || detailsVisible) {
                    findViewById<LinearLayout>(R.id.details).visibility = View.GONE
                    findViewById<EmojiTextView>(R.id.intro_explanation).maxLines = 2
                    findViewById<TextView>(R.id.see_more).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.see_more).text = " …もっとみる"
                } else {
                    findViewById<LinearLayout>(R.id.details).visibility = View.VISIBLE
                    findViewById<EmojiTextView>(R.id.intro_explanation).maxLines = Integer.MAX_VALUE
                    findViewById<TextView>(R.id.see_more).visibility = View.GONE
                    findViewById<TextView>(R.id.see_more).text = "閉じる"
                }
            }
        })

        // The status bubble hides itself 3 seconds after the profile is shown.
        notificationHandler.postDelayed(object : Runnable {
            override fun run() {
                val bubble: RelativeLayout = findViewById(R.id.broadcast_status_container)
                if (bubble.visibility == View.VISIBLE) {
                    bubble.visibility = View.INVISIBLE
                }
            }
        }, 3_000)
    }

    /**
     * Returns true as soon as one child row of the basic info list is visible, and false when
     * every row is hidden or the list has no children.
     */
    private fun hasBasicInfo(): Boolean {
        for (i in 0 until findViewById<LinearLayout>(R.id.basic_info_items).childCount) {
            if (findViewById<LinearLayout>(R.id.basic_info_items).getChildAt(i) == null) continue
            if (findViewById<LinearLayout>(R.id.basic_info_items).getChildAt(i).visibility == View.VISIBLE) {
                return true
            }
        }
        return false
    }

    /**
     * Data only reaches the gallery fragment when it is the current pager page. On any other page
     * the call does nothing, and the fragment can read the gallery getter later.
     */
    public override fun setGallery(data: JSONArray) {
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${findViewById<ViewPager>(R.id.view_pager).currentItem}")
        if (fragment is ProfileGalleryFragment2) {
            (fragment).setData(data)
        }
    }

    /**
     * Gives an empty array until a model has loaded.
     */
    val gallery: JSONArray
        get() = model?.talentGalleries ?: JSONArray()

    /**
     * The shopping fragment is told whether the download list overlay is open at this moment. Any
     * loading dialog that is showing is dismissed after the data is delivered.
     */
    public override fun setDownloadEvents(data: JSONArray) {
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${findViewById<ViewPager>(R.id.view_pager).currentItem}")
        val popUpFragment = supportFragmentManager.findFragmentById(R.id.pop_up_layout_container)
        if (fragment is ShoppingFragment) {
            (fragment).setData(data, popUpFragment is DownloadListFragment)
        }
        if (loadingDialog != null && loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * The photos are saved first so that a permission prompt can resume them later. When the
     * request returns false, the method stops here and onRequestPermissionsResult calls it again.
     * Otherwise every entry's photo_url is handed to DownloadManager and the pending list is
     * cleared.
     */
    public override fun startDownload(photos: JSONArray) {
        downloadedPhotos = photos
        if (!PermissionUtils.permissionRequest(this, mRequiredPermission)) {
            return
        }
        for (i in 0 until photos.length()) {
            val photo = photos.optJSONObject(i)
            val url = photo.optString("photo_url")
            createFile(url)
        }
        downloadedPhotos = null
    }

    /**
     * Gives an empty array until a model has loaded.
     */
    val downloadEvents: JSONArray
        get() = model?.downloadEvents ?: JSONArray()

    /**
     * The participating events section is hidden when the parsed list is empty.
     */
    public override fun setParticipatedData(data: JSONArray) {
        val events = eventsModel.createEventsList(data)
        profileEventsAdapter?.setItems(events)
        findViewById<View>(R.id.participating_events).visibility = if (events.size < 1) View.GONE else View.VISIBLE
    }

    /**
     * Restyles the follow button, heart icon and label for the given state, and shows a short
     * notification only when asked. It always enables the button again at the end, which undoes
     * the disabling done in requestFollow and the click listener.
     */
    override fun setFollowed(isFollowed: Boolean, showNotification: Boolean) {
        if (isFollowed){
            findViewById<LinearLayout>(R.id.follow_btn).backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.mvFA619A)
        } else{
            findViewById<LinearLayout>(R.id.follow_btn).backgroundTintList =
                null
        }

        // A filled heart is used when the user follows the talent and an outline heart when not.
        // The tint below turns white on the filled background.
        val heart = (if (isFollowed) R.drawable.uf622_heart_b else R.drawable.uf621_heart).also {
            findViewById<ImageView>(R.id.heart)?.setImageResource(it)
        }

        val heartTint = (if (isFollowed) R.color.white else R.color.mvFA619A).also {
                findViewById<ImageView>(R.id.heart)?.imageTintList = ContextCompat.getColorStateList(this, it)

        }

        val message = if (isFollowed) "フォローしました" else "フォローを解除しました"

        if (showNotification) {
            this.showNotification(message)
        }

        val followText = if (isFollowed) "フォロー済" else "フォロー"
        findViewById<TextView>(R.id.follow_text).setTextColor(ContextCompat.getColor(this, (if (isFollowed) R.color.white else R.color.mvFA619A)))
        findViewById<TextView>(R.id.follow_text).text = followText
        findViewById<LinearLayout>(R.id.follow_btn)?.isEnabled = true
    }

    /**
     * Related talents go to the followers adapter, and the section is hidden when the parsed list
     * is empty.
     */
    public override fun setRelatedTalents(data: JSONArray) {
        val talents = followersModel.createRelatedList(data)
        profileRelatedAdapter?.setList(talents, false, false)
        findViewById<View>(R.id.related_talents).visibility = if (talents.size < 1) View.GONE else View.VISIBLE
    }

    override fun setFollowersData(data: JSONArray, page: Int) {
    }

    override fun setRecommendationData(data: JSONArray) {
    }

    override fun recommendationCommentDeleted(commentSaved: Boolean) {
    }

    override fun recommendationCommentSaved(commentSaved: Boolean) {
    }

    /**
     * Opens the follower list for the current talent id and slides the new screen in from the
     * right.
     */
    private fun showFollowerActivity() {
        val intent = Intent(this, TalentProfileFollowerActivity2::class.java)
        intent.putExtra("id", talentId)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Opens the comments screen for the current talent id with the same slide-in animation.
     */
    private fun showCommentActivity() {
        val intent = Intent(this, TalentCommentsActivity::class.java)
        intent.putExtra("id", talentId)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * The button is grayed out and disabled while the request is pending. Its colours and enabled
     * state come back when setFollowed is called with the result.
     */
    private fun requestFollow() {
        findViewById<LinearLayout>(R.id.follow_btn)?.isEnabled = false
        findViewById<LinearLayout>(R.id.follow_btn)?.backgroundTintList =
            ContextCompat.getColorStateList(this, R.color.e7e9ea)
        findViewById<ImageView>(R.id.heart)?.imageTintList = ContextCompat.getColorStateList(this, R.color.white)
        findViewById<TextView>(R.id.follow_text).setTextColor(ContextCompat.getColor(this, R.color.white))
        controller?.requestFollow(talentId)
    }

    /**
     * While a page is loading the click is dropped entirely. Otherwise a repeat within 1000 ms of
     * the last accepted click is dropped unless doSomething is true, as it is for the schedule
     * dialog. This method never advances mLastClickTime itself.
     */
    override fun itemClicked(code: String?, doSomething: Boolean) {
        if (!webViewLoading) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000 && !doSomething) {
                return
            }
        } else {
            return
        }
        webViewLoading = true
        handler.postDelayed(object : Runnable {
            override fun run() {
                webViewLoading = false
            }
        }, 1000)
        // The second argument is a comma-led list of named values. For code "E1" it begins ",
        // event_id : 'E1'", and a null code gives an empty id.
        findViewById<CustomWebView>(R.id.web_view).loadPage("05-event-detail.html",
            ", event_id : '" + (code ?: "") + "'" +
                    ", baseUrl: '" + Constants.BASE_URL + "'" +
                    ", login_token:'" + MainApplication.preferencesManager.loginToken + "'")

        // The web view is made visible 1 second after the load starts, the same delay after which
        // webViewLoading is reset.
        findViewById<CustomWebView>(R.id.web_view).postDelayed(object : Runnable {
            override fun run() {
                findViewById<CustomWebView>(R.id.web_view).showWebView()
            }
        }, 1_000)
    }

    /**
     * Runs the reverse slide animation, closes both dialogs and drops pending handler messages, so
     * that no delayed dismiss or bubble hide touches a finishing activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        localDialog?.dismiss()
        notificationDialog?.dismiss()
        notificationHandler.removeCallbacksAndMessages(null)
        localDialog = null
        notificationDialog = null
    }

    /**
     * Opens the full-screen gallery at the tapped photo. The tap point is passed as a fraction of
     * the refresh layout's size: x 540 in a view 1080 wide becomes 0.5. Swipe-to-close and refresh
     * stay off until galleryClosed.
     */
    fun itemClicked(x: Float, y: Float, tag: Int) {
        isLocked = true
        slidrInterface?.lock()
        val f = FragmentViewerGallery()
        val transaction = supportFragmentManager.beginTransaction()

        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val height = refresh?.height
        val width = refresh?.width
        val touchY = if (height != null) y / height else 0f
        val touchX = if (width != null) x / width else 0f

        val args = Bundle()
        args.putFloat("x", touchX)
        args.putFloat("y", touchY)
        args.putInt("position", tag)
        args.putBoolean("showCounter", true)

        f.arguments = args

        transaction.replace(R.id.pop_up_layout_container, f).commitAllowingStateLoss()
        refresh.isEnabled = false
    }

    /**
     * Undoes the locks set when an overlay opened. Refresh comes back only if the app bar is
     * expanded, and the shopping page reloads its list when it is the current page.
     */
    fun galleryClosed() {
        val swipeRefresh: SwipeRefreshLayout = findViewById(R.id.swipe_refresh)
        swipeRefresh.isEnabled = appbarState == AppBarStateChangeListener.State.EXPANDED
        slidrInterface?.unlock()
        isLocked = false

        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${findViewById<ViewPager>(R.id.view_pager).currentItem}")
        if (fragment is ShoppingFragment) {
            (fragment).refreshList()
        }
    }

    /**
     * Starts the request, then hides the main sections and lifts the intro line limit, so that
     * setDynamicViews can measure the full text before it collapses it again.
     */
    override fun onRefresh() {
        controller?.requestTalentProfile()
        findViewById<EmojiTextView>(R.id.intro_explanation).maxLines = Integer.MAX_VALUE
        findViewById<View>(R.id.talent_header).visibility = View.INVISIBLE
        findViewById<ViewPager>(R.id.view_pager).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.tabs_container).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.INVISIBLE
    }

    /**
     * All three ways out of the dialog, cancel, a tap on the container and confirm, enable the
     * follow button again. Only confirm goes on to the login screen.
     */
    fun showDialogActionLoginRequired(msg: String) {
        if (localDialog?.isShowing == true) return
        localDialog = this.dialogUtils.showDialogBroadcast(msg,true)
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
                findViewById<LinearLayout>(R.id.follow_btn).isEnabled = true
            }
        })
        localDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
                findViewById<LinearLayout>(R.id.follow_btn).isEnabled = true
            }
        })
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<LinearLayout>(R.id.follow_btn).isEnabled = true
                localDialog?.dismiss()
                callLogin()
            }
        })
        showLocalDialog()
    }

    /**
     * Confirming asks the controller to download this already-bought photo again. Cancelling only
     * closes the dialog.
     */
    private fun showDialogRedownload(photo: ProfileFragmentModel.DownloadImage) {
        if (localDialog?.isShowing == true) return
        localDialog = this.dialogUtils.showDialogBroadcast("この写真を\n再ダウンロードしますか？",true)
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
            }
        })
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                controller?.requestRedownloadphoto(photo)
                localDialog?.dismiss()
            }
        })
        showLocalDialog()
    }

    /**
     * Confirming loads the point rates and opens the purchase sheet, and it also clears the shared
     * shouldRefresh flag.
     */
    fun showDialogPointsLacking(msg: String) {
        if (localDialog?.isShowing == true) return
        localDialog = this.dialogUtils.showDialogBroadcast(msg,true)
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
                findViewById<LinearLayout>(R.id.follow_btn).isEnabled = true
            }
        })
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
                callPointPurchase()
                shouldRefresh = false
            }
        })
        showLocalDialog()
    }

    /**
     * This dialog has no already-showing guard, so it replaces whatever localDialog holds. The
     * side menu is refreshed first, and the caller's listener is called after the dialog closes.
     */
    fun showDialogPurchaseSuccess(listener: DialogInterface.OnDismissListener) {
        controller?.getUpdatedSideMenu()
        localDialog = this.dialogUtils.showDialogBroadcast("ご購入ありがとうございます。\nポイントが追加されました。",false)

        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
                listener.onDismiss(localDialog)
            }
        })
        showLocalDialog()
    }

    /**
     * Has a single confirm button that only closes the dialog.
     */
    private fun showDialogDownloadFailed(msg: String) {
        if (localDialog?.isShowing == true) return
        localDialog = this.dialogUtils.showDialogBroadcast(msg,true)
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                localDialog?.dismiss()
            }
        })
        showLocalDialog()
    }

    /**
     * When no model has loaded, no dialog is built and showLocalDialog shows nothing. When the
     * talent has a schedule, tapping the event image opens the event page through itemClicked with
     * doSomething set, so the click skips the debounce.
     */
    private fun showDialogSchedule() {
        if (localDialog?.isShowing == true) return
        localDialog = model?.let { this.dialogUtils.showDialogEventSchedule(it) }

        if (model?.hasSchedule == true) {
            localDialog?.findViewById<SimpleDraweeView>(R.id.event_image)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@TalentProfileActivity2.itemClicked(model?.liveEventCode, true)
                    localDialog?.dismiss()
                }
            })
        }
        showLocalDialog()
    }

    private fun showDialogShare() {
        if (localDialog?.isShowing == true) return
        localDialog = this.dialogUtils.showDialogShare()
        localDialog?.findViewById<LinearLayout>(R.id.share_twitter)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareTwitter()
            }
        })
        localDialog?.findViewById<LinearLayout>(R.id.share_fb)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareFacebook()
            }
        })
        showLocalDialog()
    }

    /**
     * The dialog is shown only while the activity is still alive. After 100 ms the system bars are
     * hidden on the dialog's window, which by then has been created.
     */
    private fun showLocalDialog() {
        if (!isFinishing && !isDestroyed && localDialog != null) {
            localDialog?.show()
        }
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (localDialog != null) {
                    Utility.hideSystemUI(localDialog?.window)
                }
            }
        }, 100)
    }

    /**
     * Opens the login screen on tab 1 with "viewer" as the referrer, sliding it up from the
     * bottom.
     */
    private fun callLogin() {
        val i = Intent(this, LoginActivity::class.java)
        i.putExtra("tab", 1)
        i.putExtra("referrer", "viewer")
        startActivity(i)
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down)
    }

    /**
     * The point rates are fetched and stored in the shared app data before the purchase fragment
     * is added, so that the fragment can read them from there. The error callback is empty.
     */
    private fun callPointPurchase() {
        val pointRatesModel = PointRatesModel()
        VolleyRequestHelper(this).getPointRates(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(response: JSONObject) {
                val appData = MainApplication.appData
                appData.pointsModel = pointRatesModel.parsePointsResult(response)

                val fragment = FragmentPointPurchase()
                val transaction = this@TalentProfileActivity2.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up)
                transaction.replace(R.id.slide_up_layout, fragment).commitAllowingStateLoss()
            }

            override fun error(errorCode: String, errorMessage: String) {
            }
        })
    }

    /**
     * A new notification replaces any that is showing. Clearing the handler cancels the old
     * auto-dismiss, so the new dialog gets a full 3 seconds.
     */
    private fun showNotification(msg: String) {
        if (notificationDialog?.isShowing == true) notificationDialog?.dismiss()
        notificationHandler.removeCallbacksAndMessages(null)
        notificationDialog = this.dialogUtils.showNotificationDialog(msg)
        notificationDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog_notf)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                notificationDialog?.dismiss()
            }
        })
        showDialogNotification()
        notificationHandler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                notificationDialog?.dismiss()
            }
        }, 3_000)
    }

    /**
     * Shows the notification dialog only while the activity is still alive.
     */
    private fun showDialogNotification() {
        if (!isFinishing && !isDestroyed && notificationDialog != null) {
            notificationDialog!!.show()
        }
    }

    /**
     * The share text is the support message, the profile URL, a blank line and the current Tokyo
     * time, with month and day written without leading zeros and hours in 24-hour form. An
     * installed app whose package starts with com.twitter.android receives the intent directly.
     * Otherwise the tweet web page opens, in Chrome if possible and in any browser when Chrome is
     * missing.
     */
    private fun shareTwitter() {
        if (!isDestroyed) {
            localDialog?.dismiss()
        }
        val dateFormat = SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.JAPAN)
        dateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        val shareText = this.message + this.profileUrl + "\n\n" + dateFormat.format(Date())

        val tweetIntent = Intent(Intent.ACTION_SEND)
        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        tweetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        tweetIntent.type = "text/plain"

        var shared = false
        for (ri in packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (ri.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                shared = true
                break
            }
        }
        if (shared) {
            startActivity(tweetIntent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + this.message + "&url=" + this.profileUrl))
            intent.setPackage("com.android.chrome")
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                intent.setPackage(null)
                startActivity(intent)
            }
        }
    }

    /**
     * Shares only when the Facebook share dialog can show link content. It sends the profile URL
     * with the support message as the quote.
     */
    private fun shareFacebook() {
        if (!isDestroyed) {
            localDialog?.dismiss()
        }
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(this.profileUrl))
                .setQuote(this.message)
                .build()
            shareDialog?.show(content, ShareDialog.Mode.AUTOMATIC)
        }
    }

    /**
     * Before a model loads, the Kotlin string template renders the talent name as the text null.
     */
    private val message: String
        get() = "${model?.talentName}さんを応援しよう!\n"

    /**
     * Built from the site domain and the talent's code. It has the same null rendering as message
     * when no model has loaded.
     */
    private val profileUrl: String
        get() = "${Constants.SITE_DOMAIN}/talent/${model?.talentCode}/profile"

    /**
     * Only entries that are talents open a profile. The current screen closes first and the new
     * one starts without chat room or broadcast extras, so their fallback values apply.
     */
    override fun itemClicked(model: TalentFollowersFragmentModel.FollowersModel) {
        if (model.isFollowerIsTalent) {
            val intent = Intent(this, TalentProfileActivity2::class.java)
            intent.putExtra("talent_id", model.followerId)
            this.finish()
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    /**
     * Remembers the chosen event for the overlay, locks swipe-to-close and refresh, and shows the
     * download list in the pop-up container.
     */
    fun showDownloadList(item: ProfileFragmentModel.EventsDownload) {
        downloadItem = item
        isLocked = true
        slidrInterface?.lock()

        val f = DownloadListFragment()
        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.pop_up_layout_container, f).commitAllowingStateLoss()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled = false
    }

    /**
     * Gives a new, empty EventsDownload when nothing has been chosen, so callers never receive
     * null.
     */
    fun getDownloadItems(): ProfileFragmentModel.EventsDownload {
        return downloadItem ?: ProfileFragmentModel().EventsDownload()
    }

    /**
     * The photo at this position is treated as a DownloadImage. A bought photo opens the
     * redownload dialog, and any other photo opens the slide-up gallery at that position.
     */
    fun showDowloadListGallery(photoPosition:Int, download: ProfileFragmentModel.EventsDownload) {

        val photo = download.photos[photoPosition]
        if ((photo as ProfileFragmentModel.DownloadImage).isBought) {
            showDialogRedownload(photo)
        } else {
            downloadItem = download
            val f = DownloadListGalleryFragment()
            val transaction = supportFragmentManager.beginTransaction()

            val args = Bundle()
            args.putInt("position", photoPosition)

            f.arguments = args
            transaction.replace(R.id.slide_up_layout, f).commitAllowingStateLoss()
        }
    }

    /**
     * Only a logged-in user reaches the confirmation overlay, which locks gestures the same way as
     * the download list. A guest sees the login dialog instead.
     */
    fun showDownloadConfirmationScreen(item: ProfileFragmentModel.EventsDownload) {
        if (MainApplication.preferencesManager.isUserLoggedIn) {
            downloadItem = item
            isLocked = true
            slidrInterface?.lock()

            val f = DownloadConfirmationFragment()
            val transaction = supportFragmentManager.beginTransaction()

            transaction.replace(R.id.pop_up_layout_container, f).commitAllowingStateLoss()
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled = false
        } else {
            //  limited to logged in users
            val loginMessage = getString(R.string.txt_download_login_required)
            showDialogActionLoginRequired(loginMessage)
        }
    }

    /**
     * Shows the loading dialog, then asks the controller to buy the photos of the chosen event
     * when there is one.
     */
    fun purchaseItems() {
        showDialogLoading()
        downloadItem?.let { controller?.requestPurchasePhotos(it) }
    }

    /**
     * Looks up the photo at pos in the chosen event and opens the redownload dialog for it.
     */
    fun redownloadItem(pos: Int) {
        downloadItem?.let {
            val photo = it.photos[pos] as ProfileFragmentModel.DownloadImage
            showDialogRedownload(photo)
        }
    }

    /**
     * Each URL becomes one DownloadManager job, saved under a generated name in the public
     * Pictures folder and allowed over Wi-Fi or mobile data but not while roaming. The job id
     * returned by enqueue is not kept.
     */
    private fun createFile(url: String) {
        val file_name = Utility.getFileName(false)

        val downloadManager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverRoaming(false)
            .setTitle(file_name)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, file_name)

        downloadManager.enqueue(request)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the web view is visible, back steps back in its history when it can and always
        // hides it, and the key press is consumed. In every other case the default handling runs.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && findViewById<CustomWebView>(R.id.web_view).visibility == View.VISIBLE) {
            if (findViewById<CustomWebView>(R.id.web_view).canGoBack()) {
                findViewById<CustomWebView>(R.id.web_view).goBack()
                findViewById<CustomWebView>(R.id.web_view).hideWebView()
            } else {
                findViewById<CustomWebView>(R.id.web_view).hideWebView()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
