/*
 * Shows the talent's gallery images in a four-column grid, loads them through
 * TalentEditProfileGalleryController and reacts to its setData and dataSaved callbacks by
 * redrawing the grid and opening status or confirmation dialogs. Uploads start from
 * OptionsFragment, and the public openCamera and openGallery both launch CameraActivity with
 * request code 1, whose result opens a review notice that posts, discards or replaces the image
 * through the controller. Action dialogs share the localDialog slot and status messages share
 * notificationDialog, each new dialog replacing the previous reference. The swipe-back gesture and
 * pull-to-refresh are switched off while the web view overlay or the image detail fragment covers
 * the grid, and switched back on when they go away.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.CameraActivity
import air.vjsol.macheV.live.Adapters.Menu.TalentEditProfileGalleryAdapter
import air.vjsol.macheV.live.Controller.Menu.TalentEditProfileGalleryController
import air.vjsol.macheV.live.CustomView.NonOnsenWebView
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.DataManager.ImageUploadManager
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.OptionsFragment
import air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface

import io.repro.android.Repro

import java.util.ArrayList

class TalentGalleryActivity : BaseActivity(),
    TalentEditProfileGalleryAdapter.GalleryListener,
    TalentEditProfileGalleryController.TalentEditProfileGalleryListener,
    SwipeRefreshLayout.OnRefreshListener,
    NonOnsenWebView.NonOnsenCallback {

    /**
     * Set by the detail fragment through setGalleryFragmentListener; closeFragment is called on
     * the back key and after a deletion is confirmed.
     */
    interface FragmentTalentEditProfileGallery {
        fun closeFragment()
    }

    /**
     * Assigned in onCreate by Slidr.attach, so any lock or unlock before that point throws for an
     * uninitialised lateinit.
     */
    private lateinit var slidrInterface: SlidrInterface
    private var controller = TalentEditProfileGalleryController(this)
    private var adapter = TalentEditProfileGalleryAdapter(this)
    private val dialogUtils = DialogBroadcasts(this)
    /**
     * Holds whichever action dialog was opened last; its click handlers dismiss through this
     * field, so they act on the current dialog, not necessarily the one they were attached to.
     */
    private var localDialog: Dialog? = null
    private var fragmentListener: FragmentTalentEditProfileGallery? = null
    /**
     * Id of a denied image the user chose to replace; set by the denied dialog, sent to
     * CameraActivity as the "id" extra and reset on every activity result.
     */
    private var lastId = ""
    private var notificationDialog: Dialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_talent_gallery)

        // Swipe-to-finish only starts from a narrow strip along the screen edge (0.05 of the
        // screen), so horizontal touches inside the grid are not taken as a back swipe.
        val config = SlidrConfig.Builder().edge(true).edgeSize(0.05f).build()
        slidrInterface = Slidr.attach(this, config)

        // Four columns scrolling vertically, not reversed.
        val layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        val galleryRecycler: RecyclerViewEmptySupport = findViewById(R.id.gallery_recycler)
        galleryRecycler.layoutManager = layoutManager
        galleryRecycler.adapter = adapter

        val imageBack: ImageButton = findViewById(R.id.back)
        imageBack.setOnClickListener {
            finish()
        }

        val uploadBtn: LinearLayout = findViewById(R.id.upload_btn)
        uploadBtn.setOnClickListener {
            openOptionsFragment()
        }

        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.pull_hook)
        swipeRefreshLayout.setOnRefreshListener(this)

        // The web view's layout listener is set up before the first request, so the swipe and
        // refresh state already follow the overlay when data arrives.
        initWebView()
        controller.requestGallery()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is shared by openCamera and openGallery. Every result clears lastId,
        // so the next upload is not tied to an earlier denied image.
        lastId = ""
        // Request code 1 is used by both launch methods, so camera and picker results take the
        // same path to the review notice.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Repro.track("【完了】ギャラリー登録")
            // With no data or no "id" extra this becomes null and the notice gets an empty id,
            // which picks the plain upload branch there.
            val id = data?.extras?.getString("id", "")
            showDialogReviewerWarning(id ?: "")
        }
    }

    private fun initWebView() {
        val nonOnsenWebView: NonOnsenWebView = findViewById(R.id.non_onsen_web_view)
        nonOnsenWebView.load(this)
        // Fires on every layout pass; lockSlider and unlockSlider skip repeat calls, so this stays
        // cheap, and INVISIBLE matches neither branch and leaves the state unchanged.
        findViewById<NonOnsenWebView>(R.id.non_onsen_web_view).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                when (findViewById<NonOnsenWebView>(R.id.non_onsen_web_view).visibility) {
                    View.VISIBLE -> {
                        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isEnabled = false
                        lockSlider()
                    }
                    View.GONE -> {
                        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isEnabled = true
                        unlockSlider()
                    }
                }
            }
        })
    }

    /**
     * tag is used as an index into the adapter's list; a denied image opens the delete-or-replace
     * dialog, any other opens the detail fragment at that position.
     */
    override fun itemClicked(tag: Int) {
        val gallery = adapter.getList()[tag]
        if (gallery.isDenied) {
            showDialogDeleteDenied(gallery.imageId)
            return
        } else {
            slidrInterface.lock()
            val fragment = air.vjsol.macheV.live.Fragment.Menu.FragmentTalentEditProfileGallery()
            val transaction = supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putInt("position", tag)
            fragment.arguments = bundle
            // commitAllowingStateLoss lets the replace go through even after state has been saved;
            // galleryClosed undoes the slider lock, status bar colour and refresh disabling done
            // here.
            transaction.replace(R.id.pop_up_layout_container, fragment).commitAllowingStateLoss()
            changeStatusBarColor(false)
            findViewById<SwipeRefreshLayout>(R.id.pull_hook).isEnabled = false
        }
    }

    /**
     * Reverses what itemClicked did when opening the detail fragment.
     */
    fun galleryClosed() {
        slidrInterface.unlock()
        changeStatusBarColor(true)
        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isEnabled = true
    }

    /**
     * The flags and counts are passed on unchanged to showDialog, which turns them into one status
     * message.
     */
    override fun setData(
        list: ArrayList<TalentEditProfileGalleryModel.Gallery>,
        approved: Boolean,
        denied: Boolean,
        allApproved: Boolean,
        allDenied: Boolean,
        someApproved: Boolean,
        someDenied: Boolean,
        approvedCount: Int,
        deniedCount: Int
    ) {
        adapter.setList(list)

        // An empty list shows the placeholder text and hides the grid; otherwise the grid is shown
        // again after onRefresh hid it.
        if (adapter.itemCount < 1) {
            findViewById<TextView>(R.id.no_gallery)?.visibility = View.VISIBLE
            findViewById<RecyclerViewEmptySupport>(R.id.gallery_recycler)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.no_gallery)?.visibility = View.GONE
            findViewById<RecyclerViewEmptySupport>(R.id.gallery_recycler)?.visibility = View.VISIBLE
        }

        showDialog(approved, denied, allApproved, allDenied, someApproved, someDenied, approvedCount, deniedCount)

        // Stops the pull-to-refresh spinner once data has arrived.
        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isRefreshing = false
    }

    /**
     * saved leads to the deletion confirmation, whose button refreshes; otherwise the under-review
     * notice is shown unless the save was cancelled, and the list is reloaded at once.
     */
    override fun dataSaved(saved: Boolean, saveCancelled: Boolean) {
        if (saved) {
            showDialogConfirm()
        } else {
            if (!saveCancelled) {
                showDialogUploaded("【投稿画像審査中】\n\n※審査は投稿後、\n7日以内に行われます。")
            }
            onRefresh()
        }
    }

    /**
     * Uses the same container as the detail fragment, so either one replaces the other; plain
     * commit is used here, unlike itemClicked.
     */
    private fun openOptionsFragment() {
        val fragment = OptionsFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up)
        transaction.replace(R.id.pop_up_layout_container, fragment).commit()
    }

    /**
     * Differs from openGallery only in the "camera" extra, 1 here and 2 there; lastId is empty
     * unless a denied image is being replaced.
     */
    fun openCamera() {
        val intentCamera = Intent(this, CameraActivity::class.java)
        intentCamera.putExtra("camera", 1)
        intentCamera.putExtra("type", "talent_gallery")
        intentCamera.putExtra("id", lastId)
        startActivityForResult(intentCamera, 1)
    }

    fun openGallery() {
        val intentCamera = Intent(this, CameraActivity::class.java)
        intentCamera.putExtra("camera", 2)
        intentCamera.putExtra("type", "talent_gallery")
        intentCamera.putExtra("id", lastId)
        startActivityForResult(intentCamera, 1)
    }

    /**
     * Hides the grid until the next setData decides between the grid and the placeholder.
     */
    override fun onRefresh() {
        controller.requestGallery()
        findViewById<RecyclerViewEmptySupport>(R.id.gallery_recycler)?.visibility = View.GONE
    }

    fun getGallery(): ArrayList<TalentEditProfileGalleryModel.Gallery> = adapter.getList()

    /**
     * Always passes true as the third argument, unlike the review notice's confirm button, which
     * passes false.
     */
    fun requestItemDelete(imageId: String, showNotice: Boolean = true) {
        controller.requestDeleteItem(imageId, showNotice, true)
    }

    /**
     * Single-button dialog: the cancel button is hidden, and confirm closes the detail fragment,
     * dismisses and reloads the gallery.
     */
    private fun showDialogConfirm() {
        localDialog = dialogUtils.showDialogBroadcast("ギャラリー写真を削除しました。", false)
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        }
        localDialog?.let {
            val tvConfirm = it.findViewById<TextView>(R.id.tv_confirm)
            tvConfirm?.let { btn ->
                btn.setOnClickListener {_ ->
                    fragmentListener?.closeFragment()
                    localDialog?.dismiss()
                    onRefresh()
                }
            }
        }
        showLocalDialog()
    }

    /**
     * The cancel button is relabelled to delete the image without a notice, confirm is relabelled
     * to replace it by storing its id in lastId and reopening the upload options, and the manual
     * button opens the manual page in the web view.
     */
    private fun showDialogDeleteDenied(imageId: String) {
        localDialog = dialogUtils.showDialogBroadcast("画像が否認されました\n他の画像に変更しますか？", false)
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_cancel)?.text = "削除"
        }
        localDialog?.let {
            val tvCancel = it.findViewById<TextView>(R.id.tv_cancel)
            tvCancel?.let { btn ->
                btn.setOnClickListener {_ ->
                    requestItemDelete(imageId, false)
                    localDialog?.dismiss()
                }
            }
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.btn_manual_b)?.visibility = View.VISIBLE
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_confirm)?.text = "画像を変更"
        }
        localDialog?.let {
            val tvConfirm = it.findViewById<TextView>(R.id.tv_confirm)
            tvConfirm?.let { btn ->
                btn.setOnClickListener {_ ->
                    lastId = imageId
                    localDialog?.dismiss()
                    openOptionsFragment()
                }
            }
        }
        localDialog?.let {
            val tvConfirm = it.findViewById<TextView>(R.id.btn_manual_b)
            tvConfirm?.let { btn ->
                btn.setOnClickListener {_ ->
                    callNonOnsenWebView("manual/?gallery")
                    localDialog?.dismiss()
                }
            }
        }
        showLocalDialog()
    }

    /**
     * show is skipped once the activity is finishing or destroyed, but the system UI is still
     * hidden on the dialog window after 100 ms, posted on the current thread's looper.
     */
    private fun showLocalDialog() {
        if (!isFinishing && !isDestroyed) {
            localDialog?.show()
        }
        Handler().postDelayed({
            localDialog?.let {
                Utility.hideSystemUI(it.window)
            }
        }, 100)
    }

    fun setGalleryFragmentListener(fragment: FragmentTalentEditProfileGallery) {
        fragmentListener = fragment
    }

    /**
     * An empty message shows nothing; an open notification is dismissed before the new one
     * replaces it, and tapping the dialog's container closes it.
     */
    private fun showDialogUploaded(message: String) {
        var bodyMessage = message
        if ( bodyMessage == "" ) {
            return
        }
        if (notificationDialog != null && notificationDialog?.isShowing == true) {
            notificationDialog?.dismiss()
        }
        notificationDialog = dialogUtils.showNotificationDialog(bodyMessage)
        notificationDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog_notf)?.setOnClickListener {
            notificationDialog?.dismiss()
        }
        showDialogNotification()
    }

    /**
     * Later checks overwrite earlier ones: e.g. approved, allApproved and someApproved with
     * approvedCount 3 end as the "3 images approved" text, and someDenied with deniedCount 2 then
     * appends a newline and the "2 images denied" line; with every flag false nothing is shown.
     */
    private fun showDialog(approved: Boolean, denied: Boolean, allApproved: Boolean, allDenied: Boolean, someApproved: Boolean, someDenied: Boolean, approvedCount: Int, deniedCount: Int)
    {
        var bodyMessage = ""
        if (approved) {
            bodyMessage = "画像が承認されました"
        } else if (denied) {
            bodyMessage = "画像が否認されました"
        }
        if (allApproved) {
            bodyMessage = "画像が全て承認されました"
        } else if (allDenied) {
            bodyMessage = "画像が全て否認されました"
        }
        if (someApproved) {
            bodyMessage = "画像" + approvedCount + "点が承認されました"
        }
        if (someDenied) {
            bodyMessage += "\n画像" + deniedCount + "点が否認されました"
        }
        if (bodyMessage.isEmpty()) {
            return
        }

        if (notificationDialog != null && notificationDialog?.isShowing == true) {
            notificationDialog?.dismiss()
        }
        notificationDialog = dialogUtils.showNotificationDialog(bodyMessage)
        notificationDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog_notf)?.setOnClickListener {
            notificationDialog?.dismiss()
        }
        showDialogNotification()
    }

    private fun showDialogNotification() {
        if (!isFinishing && !isDestroyed) {
            notificationDialog?.show()
        }
    }


    /**
     * Returns early when an action dialog is already on screen, so a second camera result cannot
     * stack another notice.
     */
    private fun showDialogReviewerWarning(id: String = "") {
        if (localDialog != null) {
            localDialog?.let {
                if (it.isShowing) {
                    return
                }
            }
        }
        localDialog = dialogUtils.showDialogReviewNotice("投稿後")
        localDialog?.let {
            it.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(
                ContextCompat.getColor(this, R.color.translucentWhite)
            )
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_confirm)?.text = "投稿"
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                // A non-empty id means a denied image was being replaced, so that old image is
                // deleted; otherwise dataSaved shows the under-review notice and reloads.
                if (id.isNotEmpty()) {
                    controller.requestDeleteItem(id, false, false)
                } else {
                    dataSaved(saved = false, saveCancelled = false)
                }
                localDialog?.dismiss()
            }
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.tv_cancel_r)?.setOnClickListener {
                // Discarding removes the just-uploaded image whose id is kept in
                // ImageUploadManager, if any, and always clears that id.
                val talentGalleryId = ImageUploadManager.getInstance().talentGalleryId
                if (talentGalleryId.isNotEmpty()) {
                    controller.requestDeleteItem(talentGalleryId, false, true)
                }
                ImageUploadManager.getInstance().talentGalleryId = ""
                localDialog?.dismiss()
            }
        }
        localDialog?.let {
            it.findViewById<TextView>(R.id.btn_manual)?.setOnClickListener {
                // Same discard as the cancel button, then the manual page is opened and the
                // gallery reloaded.
                val talentGalleryId = ImageUploadManager.getInstance().talentGalleryId
                if (talentGalleryId.isNotEmpty()) {
                    controller.requestDeleteItem(talentGalleryId, false, true)
                }
                ImageUploadManager.getInstance().talentGalleryId = ""
                callNonOnsenWebView("manual/?gallery")
                onRefresh()
                localDialog?.dismiss()
            }
        }
        showLocalDialog()
    }

    /**
     * Called through NonOnsenCallback when the overlay hides; frees the swipe gesture again.
     */
    override fun hide() {
        unlockSlider()
    }

    /**
     * Locks the swipe first so the overlay cannot be swiped away together with the activity while
     * it loads the route.
     */
    private fun callNonOnsenWebView(route: String) {
        lockSlider()
        findViewById<NonOnsenWebView>(R.id.non_onsen_web_view)
            .callUrl(route)
    }

    /**
     * Tracks whether lockSlider has locked Slidr, so lock and unlock only run on a change of
     * state.
     */
    private var isLock = false
    private fun lockSlider() {
        if (!isLock) {
            slidrInterface.lock()
            isLock = true
        }
    }

    private fun unlockSlider() {
        if (isLock) {
            slidrInterface.unlock()
            isLock = false
        }
    }

    /**
     * Showing sets a white bar and assigns the light-status-bar flag, replacing any other
     * visibility flags; hiding sets black and clears that flag only when it is the sole flag set,
     * where the xor then gives 0.
     */
    private fun changeStatusBarColor(showStatusBar: Boolean) {
        if (showStatusBar) {
            window?.statusBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            window?.statusBarColor = Color.BLACK
            val view = window?.decorView
            val flags = view?.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Drop the light status bar flag so the icons stay visible on the black bar
                if (flags != null && flags == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    window?.decorView?.systemUiVisibility =
                        flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }
    }

    /**
     * Back is always consumed: it slides the web view out when visible, else asks the registered
     * fragment to close; with no listener registered it does nothing and the activity stays open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event)
        }

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (findViewById<NonOnsenWebView>(R.id.non_onsen_web_view).visibility == View.VISIBLE) {
                    findViewById<NonOnsenWebView>(R.id.non_onsen_web_view).slideOut()
                } else {
                    fragmentListener?.closeFragment()
                }
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Routing and checks from the web view are not used here; webViewCheck always answers false.
     */
    override fun webViewRoute(route: Int) {}
    override fun webViewCheck(): Boolean { return false }
}
