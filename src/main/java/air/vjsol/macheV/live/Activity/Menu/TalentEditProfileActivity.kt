/*
 * Shows a talent's own profile screen, where the cover image, icon image and self-introduction can
 * be changed, and which links to other talent screens and web pages. TalentEditProfileController
 * loads the profile on resume and on pull-to-refresh, then reports back through setData,
 * setRecruitingBadge, setAlerts and dataSaved. To change an image, openOptionsFragment first
 * stores requestCode (1 for the icon, 2 for the cover). openCamera or openGallery then starts
 * CameraActivity with that code. onActivityResult reads the uploaded id and URL from the
 * ImageUploadManager singleton into newImageId or newCoverId, and the save button sends those with
 * any edited intro. The stopNewIntent and skipResume flags are set before launching another screen
 * and cleared in onResume.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.CameraActivity
import air.vjsol.macheV.live.Controller.Menu.TalentEditProfileController
import air.vjsol.macheV.live.CustomView.NonOnsenWebView
import air.vjsol.macheV.live.DataManager.ImageUploadManager
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.OptionsFragment
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface
import com.squareup.picasso.Picasso

import io.repro.android.Repro

import kotlinx.android.synthetic.main.activity_talent_edit_profile.*

class TalentEditProfileActivity : BaseActivity(), TalentEditProfileController.TalentEditProfileListener, SwipeRefreshLayout.OnRefreshListener, NonOnsenWebView.NonOnsenCallback {

    // Mirrors whether the Slidr swipe-back is locked, so lock and unlock are only called when the
    // state actually changes.
    private var isLock = false
    private var localDialog: Dialog? = null
    private var notificationDialog: Dialog? = null
    // Set before CameraActivity starts so the next onResume skips reloading the profile; a reload
    // would call setData and replace the just-picked image preview with the server's image.
    private var skipResume = false
    private lateinit var slidrInterface: SlidrInterface
    // Blocks a second launch from repeated taps; each launcher sets it and only onResume clears
    // it.
    private var stopNewIntent = false
    private var controller = TalentEditProfileController(this)
    private val dialogUtils = DialogBroadcasts(this)
    // Self-introduction as last received from the server, the baseline used to tell whether the
    // user edited it.
    private var introS = ""
    // Pending image ids and intro text to send on save; an empty string means no change for that
    // field.
    private var newCoverId = ""
    private var newImageId = ""
    private var newIntro = ""
    // 1 selects the icon image and 2 the cover; it is both the activity request code and the
    // choice of the "type" extra.
    private var requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talent_edit_profile)

        // Swipe-back is only detected from a thin edge strip of 0.05 of the screen, so swipes
        // inside the page are not taken as back gestures.
        slidrInterface = Slidr.attach(this, SlidrConfig.Builder().edge(true).edgeSize(0.05f).build())
        back.setOnClickListener {
            finish()
        }
        follower.setOnClickListener {
            loadWebviewPage("18-1-talent-folower.html")
        }
        history.setOnClickListener {
            startIntentForBroadcastHistory()
        }
        schedule.setOnClickListener {
            loadWebviewPage("18-3-event.html")
        }
        offer.setOnClickListener {
            val param = "recruiting"
            callNonOnsenWebView(param)
        }
        gallery.setOnClickListener {
            openTalentGallery()
        }
        news.setOnClickListener {
            loadWebviewPage("18-5-info.html")
        }
        gifting.setOnClickListener {
            startIntentForGiftingManagement()
        }
        manual.setOnClickListener {
            val param = "manual"
            callNonOnsenWebView(param)
        }
        tap_image.setOnClickListener {
            openOptionsFragment(1)
        }
        tint.setOnClickListener {
            openOptionsFragment(2)
        }
        save_btn.setOnClickListener {
            showDialogReviewerWarning()
        }
        pull_hook.setOnRefreshListener(this)

        // Pull-to-refresh is off while the intro is focused, because a refresh ends in setData,
        // which overwrites the text being typed.
        talent_intro.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            pull_hook.isEnabled = !hasFocus
        }
        // Returning false keeps the keyboard's default Done handling; clearing focus re-enables
        // pull-to-refresh through the focus listener above.
        talent_intro.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
            }
            return@OnEditorActionListener false
        })

        initWebView()

        // An optional "route" extra opens a sub-screen straight away; it is removed afterwards so
        // a recreated activity with the same intent does not open it again.
        val gotoPage = intent.extras?.getString("route", "") ?: ""
        if (gotoPage.isNotEmpty()) {
            when (gotoPage) {
                "broadcast_history" -> {
                    startIntentForBroadcastHistory()
                }
                "gifting_management" -> {
                    startIntentForGiftingManagement()
                }
                "gallery_management" -> {
                    openTalentGallery()
                }
            }
            intent.removeExtra("route")
        }

        Repro.track("【画面】配信者マイページ")
    }

    // Paired with unlockSlider, called from the web view layout listener and from
    // callNonOnsenWebView and hide.
    private fun lockSlider(){
        if(!isLock){
            slidrInterface.lock()
            isLock = true
        }
    }

    private fun unlockSlider(){
        if(isLock){
            slidrInterface.unlock()
            isLock = false
        }
    }

    // Profile data reloads unless coming back from the camera, while the side menu is always
    // refreshed; both guard flags are reset here for the next navigation.
    override fun onResume() {
        super.onResume()
        if(!skipResume) {
            controller.requestTalentEditProfile()
        }
        controller.getUpdatedSideMenu()
        stopNewIntent = false
        skipResume = false
    }

    override fun onRefresh() {
        controller.requestTalentEditProfile()
    }

    // Upload results come from the ImageUploadManager singleton, not from data. The URL is cleared
    // after reading so a later result cannot reuse it, while the id is kept in newImageId or
    // newCoverId until the user saves.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1 && resultCode == RESULT_OK) {
            newImageId = ImageUploadManager.getInstance().talentImgId
            val talentImgUrl = ImageUploadManager.getInstance().talentImgUrl
            ImageUploadManager.getInstance().talentImgUrl = ""
            if (talentImgUrl.isNotEmpty()) {
                setTalentImage(talentImgUrl, true)
            }
        }
        if(requestCode == 2 && resultCode == RESULT_OK) {
            newCoverId = ImageUploadManager.getInstance().coverId
            val coverUrl = ImageUploadManager.getInstance().coverUrl
            ImageUploadManager.getInstance().coverUrl = ""
            if (coverUrl.isNotEmpty()) {
                setTalentCover(coverUrl, true)
            }
        }
    }

    // Interface Callbacks
    override fun setData(coverStatus: String, imageStatus: String, coverUrl: String, imageUrl: String, talentName: String, selfIntro: String) {
        // A "pending" status replaces the camera icon with a pending marker; any other status
        // shows the camera icon.
        if (coverStatus == "pending") {
            cover_pending.visibility = View.VISIBLE
            camera_cover.visibility = View.GONE
        } else {
            cover_pending.visibility = View.GONE
            camera_cover.visibility = View.VISIBLE
        }

        if (imageStatus == "pending") {
            image_pending.visibility = View.VISIBLE
            camera.visibility = View.GONE
        } else {
            image_pending.visibility = View.GONE
            camera.visibility = View.VISIBLE
        }

        name.text = talentName
        // Approval or denial notices are shown on every load that reports those statuses.
        showDialog(coverStatus, imageStatus)

        // Resets the edit baseline, so text typed but not saved before a reload counts as
        // unchanged.
        introS = selfIntro
        talent_intro.setText(selfIntro)

        setTalentCover(coverUrl)
        setTalentImage(imageUrl)
        pull_hook.isRefreshing = false
    }

    // Loads through Fresco at a 200×200 resize and reuses the existing controller. setNotPending
    // is true only for a freshly uploaded image, which hides the pending marker locally before the
    // server confirms.
    private fun setTalentCover(imageUrl: String, setNotPending: Boolean = false) {
        val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()
        val oldController = talent_cover.controller
        val newController: AbstractDraweeController<*, *> = Fresco.newDraweeControllerBuilder()
                .setOldController(oldController)
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build()

        talent_cover.controller = newController
        if(setNotPending) {
            cover_pending.visibility = View.GONE
            camera_cover.visibility = View.VISIBLE
        }
    }

    private fun setTalentImage(imageUrl: String, setNotPending: Boolean = false) {
        // An empty URL is skipped because Picasso rejects an empty path; the existing image stays
        // in place.
        if (imageUrl.isEmpty()) return
        Picasso.get().load(imageUrl).fit().centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(civ_talent_image)
        if(setNotPending) {
            image_pending.visibility = View.GONE
            camera.visibility = View.VISIBLE
        }
    }

    // Shows the refresh spinner and reloads so the screen reflects the saved state; the review
    // dialog appears only when an image was uploaded.
    override fun dataSaved(uploaded: Boolean) {
        pull_hook.isRefreshing = true
        if(uploaded){
            showDialogUploaded("【申請画像審査中】\n\n※審査は申請後、\n7日以内に行われます。")
        }
        onRefresh()
    }

    override fun setRecruitingBadge(badge: Int) {
        offer_badge.text = badge.toString()
        // The count text is always set, but the badge hides for zero or negative counts.
        offer_badge.visibility = if (badge < 1) View.GONE else View.VISIBLE
    }

    override fun setAlerts(hasAnnouncement: Boolean, hasGiftingManagement: Boolean) {
        announcement_badge.visibility = if (hasAnnouncement) View.VISIBLE else View.GONE
        gifting_badge.visibility = if (hasGiftingManagement) View.VISIBLE else View.GONE
    }

    // requestCode must be stored before the options fragment opens, since openCamera and
    // openGallery read it later. The transaction adds nothing to the back stack.
    private fun openOptionsFragment(code : Int) {
        requestCode = code
        val fragment = OptionsFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down,
                R.anim.slide_out_down, R.anim.slide_out_up)
        transaction.replace(R.id.fragment_holder, fragment).commit()
    }

    private fun openTalentGallery() {
        if (stopNewIntent) return
        stopNewIntent = true
        startActivity(Intent(this, TalentGalleryActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // Same as openGallery except the "camera" extra is 1 instead of 2; any requestCode other than
    // 1 is sent as a cover upload.
    fun openCamera() {
        if (stopNewIntent) return
        stopNewIntent = true
        skipResume = true
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", 1)
        intent.putExtra("type", if (requestCode == 1) "talent_img" else "talent_cover")
        startActivityForResult(intent, requestCode)
    }

    fun openGallery() {
        if (stopNewIntent) return
        stopNewIntent = true
        skipResume = true
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", 2)
        intent.putExtra("type", if (requestCode == 1) "talent_img" else "talent_cover")
        startActivityForResult(intent, requestCode)
    }

    // Sends all three pending values and then clears them, so a second save does not resend the
    // same ids or text. Moving focus to the parent also re-enables pull-to-refresh through the
    // intro's focus listener.
    private fun requestTalentSave() {
        controller.requestSaveTalentProfile(newCoverId, newImageId, newIntro)

        parent_container.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(talent_intro.windowToken, 0)

        newCoverId = ""
        newImageId = ""
        newIntro = ""
    }

    private fun startIntentForBroadcastHistory() {
        if (stopNewIntent) return
        stopNewIntent = true
        val intent = Intent(this, BroadcastHistoryActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun startIntentForGiftingManagement() {
        if (stopNewIntent) return
        stopNewIntent = true
        val intent = Intent(this, GiftingManagementActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun initWebView() {
        non_onsen_web_view.load(this)
        // Pull-to-refresh and swipe-back are only active while no web view is shown
        web_view.viewTreeObserver.addOnGlobalLayoutListener {
            if (web_view.visibility == View.VISIBLE || non_onsen_web_view.visibility == View.VISIBLE) {
                pull_hook.isEnabled = false
                lockSlider()
            } else if (web_view.visibility == View.GONE && non_onsen_web_view.visibility == View.GONE && !talent_intro.hasFocus()) {
                pull_hook.isEnabled = true
                unlockSlider()
            }
        }
        web_view.load(this)
    }

    // A disabled pull_hook is treated as busy, meaning a web view is open or the intro is being
    // edited, so the tap is ignored.
    private fun loadWebviewPage(url: String) {
        if (!pull_hook.isEnabled)
            return
        web_view.loadPage(url, "")
        web_view.showWebView()
    }

    // Back closes web_view when it is visible, going back one page first if it has history; in
    // both cases the key is consumed. The other web view is not handled here.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (web_view.visibility == View.VISIBLE) {
                        if (web_view.canGoBack()) {
                            web_view.goBack()
                            web_view.hideWebView()
                        } else {
                            web_view.hideWebView()
                        }
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Plays the reverse of the slide used when opening sibling screens.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    // Any notification dialog already showing is dismissed and replaced; tapping its container
    // closes it.
    private fun showDialogUploaded(message: String) {
        if (message == "") {
            return
        }

        if (notificationDialog != null && notificationDialog!!.isShowing) {
            notificationDialog?.dismiss()
        }

        notificationDialog = dialogUtils.showNotificationDialog(message)
        notificationDialog?.let {
            it.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_container_dialog_notf)?.setOnClickListener {
                notificationDialog?.dismiss()
            }
        }

        showDialogNotification()
    }

    // Builds the message with icon lines first and cover lines after, adding a newline only when
    // text already exists. For example, imageStatus "approved" and coverStatus "denied" give two
    // lines. "pending" or any other status adds nothing, and an empty message shows no dialog.
    private fun showDialog(coverStatus: String, imageStatus: String) {
        var message = ""
        message += if (imageStatus == "approved") "アイコン画像が承認されました" else ""
        message += if (imageStatus == "denied") "アイコン画像が否認されました" else ""
        message += if (coverStatus == "approved") "" + if (message.isEmpty()) "カバー画像が承認されました" else "\nカバー画像が承認されました" else ""
        message += if (coverStatus == "denied") "" + if (message.isEmpty()) "カバー画像が否認されました" else "\nカバー画像が否認されました" else ""

        if (message == "") return

        if (notificationDialog != null && notificationDialog!!.isShowing) {
            notificationDialog?.dismiss()
        }
        notificationDialog = dialogUtils.showNotificationDialog(
            message
        )
        notificationDialog?.let {
            it.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_container_dialog_notf)?.setOnClickListener {
                notificationDialog?.dismiss()
            }
        }

        showDialogNotification()
    }

    // Showing a dialog on a finishing or destroyed activity would fail, so it is skipped then.
    private fun showDialogNotification() {
        if (!this.isFinishing && !this.isDestroyed) {
            notificationDialog?.let {
                it.show()
            }
        }
    }

    // Only one review dialog at a time. An intro-only change saves at once without the dialog, and
    // nothing happens when nothing changed. With a new image, confirming saves; the manual button
    // drops all pending changes, opens the manual page and reloads.
    private fun showDialogReviewerWarning() {
        if (localDialog != null && localDialog!!.isShowing) {
            return
        }

        val tempIntro = talent_intro.text.toString()
        newIntro = if (tempIntro != introS) tempIntro else ""

        if (newCoverId.isEmpty() && newImageId.isEmpty()) {
            if (newIntro.isNotEmpty()) {
                this.requestTalentSave()
            }
            return
        }

        localDialog = dialogUtils.showDialogReviewNotice("申請後")
        localDialog?.let {
            it.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.translucentWhite))
        }
        localDialog?.let {
            it.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_confirm)?.text = "申請"
        }
        localDialog?.let {
            it.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_confirm)?.setOnClickListener {
                this.requestTalentSave()
                localDialog?.dismiss()
            }
        }
        localDialog?.let {
            it.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_cancel_r)?.setOnClickListener {
                localDialog?.dismiss()
            }
        }
        localDialog?.let {
            it.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.btn_manual)?.setOnClickListener {
                newCoverId = ""
                newImageId = ""
                newIntro = ""
                callNonOnsenWebView("manual/?talent_image")
                onRefresh()
                localDialog?.dismiss()
            }
        }

        showLocalDialog()
    }

    private fun showLocalDialog() {
        if (!this.isFinishing && !this.isDestroyed) {
            localDialog?.let {
                it.show()
            }
        }
        // Hides the system UI on the dialog's window after 100 ms; this runs even when the dialog
        // was not shown.
        Handler().postDelayed({
            localDialog?.let {
                Utility.hideSystemUI(it.window)
            }
        }, 100)
    }

    // The slider stays locked until the web view calls hide.
    private fun callNonOnsenWebView(route: String) {
        this.lockSlider()
        non_onsen_web_view.callUrl(route)
    }

    // Routes from the web view are ignored on this screen.
    override fun webViewRoute(route: Int) {

    }

    override fun hide() {
        this.unlockSlider()
    }

    // Always false for this screen.
    override fun webViewCheck(): Boolean = false
}
