/*
 * Shows a viewer's own profile (image, name, intro and hair, skin and clothes colors) and lets the
 * viewer edit and save it. Loading goes through UserProfileController, which reports back through
 * setData; that method fills the views and keeps the loaded name and intro as a baseline. Edits
 * collect in the new* fields: colors come back from ColorPickerActivity under request code 1, and
 * images come back from CameraActivity under request code 2. requestSave sends the pending values,
 * clears them, and the controller's dataSaved callback reloads the profile so the screen shows
 * what was stored.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.CameraActivity
import air.vjsol.macheV.live.Controller.Menu.UserProfileController
import air.vjsol.macheV.live.DataManager.ImageUploadManager
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.OptionsFragment
import air.vjsol.macheV.live.R

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface

import io.repro.android.Repro

import kotlinx.android.synthetic.main.activity_viewer_profile.*

class ViewerProfileActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, UserProfileController.UserProfileListener {

    private var slidrInterface: SlidrInterface? = null

    // Built with this activity as its listener, so results arrive through setData and dataSaved.
    private val controller = UserProfileController(this)

    private val dialogUtils = DialogBroadcasts(this)

    // Colors currently on screen, as color strings; each is passed to the picker as its starting
    // value.
    private var hairColor = ""
    private var skinColor = ""
    private var clothesColor = ""

    private var status = ""

    // Name and intro as last loaded by setData; requestSave compares the edited text against these
    // to decide whether to send it.
    private var infoS = ""
    private var nameS = ""

    // Kept so an earlier notification can be dismissed before a new one replaces it.
    private var notificationDialog: Dialog? = null

    // Pending edits since the last save; requestSave sends all six and then resets each to an
    // empty string.
    private var newImgId = ""
    private var newName = ""
    private var newInfo = ""
    private var newHairColor = ""
    private var newSkinColor = ""
    private var newClothesColor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_viewer_profile)

        // Swipe Back
        val config = SlidrConfig.Builder()
                .edge(true)
                .edgeSize(0.05f)
                .build()
        // Swipe-back is enabled only from a narrow strip at the screen edge.
        slidrInterface = Slidr.attach(this, config)

        back.setOnClickListener { finish() }

        /** color selectors **/
        hair_picker.setOnClickListener { startColorPicker(hairColor, "hair") }
        skin_picker.setOnClickListener { startColorPicker(skinColor, "skin") }
        clothes_picker.setOnClickListener { startColorPicker(clothesColor, "clothes") }

        pull_hook.setOnRefreshListener(this)

        profile_image.setOnClickListener { openOptionsFragment() }

        save_btn.setOnClickListener { requestSave() }

        // TextColor Change
        user_name.setOnFocusChangeListener { _, hasFocus ->
            user_name.setTextColor(ContextCompat.getColor(this,
                    if (hasFocus) R.color.mv00a0c8 else R.color.semiBlack))
        }

        // The first load; the result comes back through setData.
        controller.requestUserProfile()

        Repro.track("【画面】視聴者マイページ")
    }

    // Request code 1 routes the result to the color branch of onActivityResult, and the part extra
    // tells it which of the three parts to recolor.
    private fun startColorPicker(color: String, part: String) {
        val intent = Intent(this, ColorPickerActivity::class.java)
        intent.putExtra("color", color)
        intent.putExtra("part", part)
        startActivityForResult(intent, 1)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // CASE FOR COLOR
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val color = data?.getStringExtra("color")
            // Both extras must be present; otherwise the result is ignored.
            val part = data?.getStringExtra("part")

            if (color != null && part != null)
                // isEdited is true, so the picked color is also recorded as a pending edit for the
                // next save.
                setPartColor(color, part, true)
        }

        // CASE FOR ImgId
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The id and URL are read from the ImageUploadManager singleton rather than from the
            // result intent; the id is saved later and the URL is only previewed.
            newImgId = ImageUploadManager.getInstance().imgId
            setUserImage(ImageUploadManager.getInstance().imgUrl)
        }
    }

    // Pull-to-refresh reloads the profile; setData turns the spinner off when the data arrives.
    override fun onRefresh() {
        controller.requestUserProfile()
    }

    override fun setData(status: String, imageUrl: String, name: String, intro: String,
                         hairColor: String, skinColor: String, clothesColor: String) {

        this.status = status

        // While the image is pending, the camera control is hidden, so no new image can be picked.
        if (status == "pending") {
            pending.visibility = View.VISIBLE
            camera.visibility = View.GONE

        } else {
            pending.visibility = View.GONE
            camera.visibility = View.VISIBLE
        }

        // Runs on every load or refresh that reports one of these statuses, so the dialog appears
        // again each time.
        if (status == "approved") showDialog(true)
        if (status == "denied") showDialog(false)

        // Baseline for the change check in requestSave.
        this.infoS = intro
        this.nameS = name

        setUserImage(imageUrl)

        user_name.setText(name)
        user_intro.setText(intro)

        // isEdited is false here, so loaded colors never become pending edits.
        setPartColor(hairColor, "hair")
        setPartColor(skinColor, "skin")
        setPartColor(clothesColor, "clothes")

        // Ends a pull-to-refresh or the refresh started by dataSaved.
        pull_hook.isRefreshing = false
    }

    override fun dataSaved() {
        // The spinner is shown by hand because this reload isn't started by a swipe.
        pull_hook.isRefreshing = true
        onRefresh()
    }

    private fun setUserImage(imageUrl: String) {
        // The image is decoded at about 200x200 and renders progressively; a URL that can't be
        // parsed gives a null source.
        val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()

        // Passing the old controller lets Fresco reuse it instead of building a new one each time.
        val controller = (Fresco.newDraweeControllerBuilder().setOldController(user_image.controller) as PipelineDraweeControllerBuilder)
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build()

        user_image.controller = controller
    }

    // Each part keeps its raw string as pending when edited, then parses it; a string such as
    // "abc" makes parseColor throw, so the view is tinted white and the shown color becomes
    // "#FFFFFF", while the pending copy keeps "abc". A part name other than the three known ones
    // changes nothing.
    private fun setPartColor(color: String, part: String, isEdited: Boolean = false) {
        when (part) {
            "hair" -> {
                hairColor = color

                if (isEdited) newHairColor = hairColor

                val c = try {
                    Color.parseColor(hairColor)
                } catch (e: IllegalArgumentException) {
                    hairColor = "#FFFFFF"
                    Color.parseColor("#FFFFFF")
                }

                hair_color.setColorFilter(c)
                hair.setColorFilter(c)
            }
            "skin" -> {
                skinColor = color

                if (isEdited) newSkinColor = skinColor

                val c = try {
                    Color.parseColor(skinColor)
                } catch (e: IllegalArgumentException) {
                    skinColor = "#FFFFFF"
                    Color.parseColor("#FFFFFF")
                }

                skin_color.setColorFilter(c)
                skin.setColorFilter(c)
            }
            "clothes" -> {
                clothesColor = color

                if (isEdited) newClothesColor = clothesColor

                val c = try {
                    Color.parseColor(clothesColor)
                } catch (e: IllegalArgumentException) {
                    clothesColor = "#FFFFFF"
                    Color.parseColor("#FFFFFF")
                }

                clothes_color.setColorFilter(c)
                cloth.setColorFilter(c)
            }
        }
    }

    // The options fragment replaces whatever is in fragment_holder; it isn't added to the back
    // stack.
    private fun openOptionsFragment() {
        val fragment = OptionsFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down,
                        R.anim.slide_out_down, R.anim.slide_out_up)
                .replace(R.id.fragment_holder, fragment)
                .commit()
    }

    // Public, so it can be called from outside this class; "camera" 1 here and 2 in openGallery
    // select the mode, and both use request code 2.
    fun openCamera() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", 1)
        intent.putExtra("type", "viewer_img")
        startActivityForResult(intent, 2)
    }

    fun openGallery() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", 2)
        intent.putExtra("type", "viewer_img")
        startActivityForResult(intent, 2)
    }

    // Name and intro are sent only when they differ from the loaded baseline; image and colors
    // only when chosen since the last save. Saving twice without changes sends only empty strings
    // the second time.
    private fun requestSave() {
        val info = user_intro.text.toString()
        if (user_intro.text.toString() != infoS) {
            newInfo = info
        }

        val name = user_name.text.toString()
        if (user_name.text.toString() != nameS) {
            newName = name
        }

        // The controller reports success through dataSaved, which reloads the profile.
        controller.requestSaveUserProfile(newImgId, newName, newInfo, newHairColor, newSkinColor, newClothesColor)

        // reset focus
        user_name.clearFocus()
        user_intro.clearFocus()

        // reset values
        newImgId = ""
        // Cleared right after the request is made, so a failed save doesn't keep the edits for a
        // retry.
        newName = ""
        newInfo = ""
        newHairColor = ""
        newSkinColor = ""
        newClothesColor = ""
    }

    // Builds a fresh dialog for each approved or denied status, so at most one is shown at a time.
    private fun showDialog(isAppproved: Boolean) {
        val dialogLabel = if (isAppproved) "画像が承認されました" else "画像が否認されました"
        // Close a dialog that is still showing
        if (null != notificationDialog && notificationDialog!!.isShowing) {
            notificationDialog?.dismiss()
        }
        notificationDialog = dialogUtils.showNotificationDialog(dialogLabel)
        // Dismiss when the dialog container is tapped
        val ll = notificationDialog?.findViewById(com.vjsol.macheV.live.android.R.id.ll_container_dialog_notf) as LinearLayout?
        ll?.setOnClickListener { _ ->
            if (null != notificationDialog) {
                notificationDialog?.dismiss()
            }
        }
        // Showing the dialog on a finishing or destroyed activity would throw, so it goes through
        // the guard below.
        showDialogNotification()
    }

    /**
     * Shows the notification dialog unless the activity is finishing or destroyed
     */
    private fun showDialogNotification() {
        if (!isFinishing && !isDestroyed) {
            notificationDialog?.show()
        }
    }

    override fun finish() {
        super.finish()
        // Plays the slide in the opposite direction to the one used when opening the color picker.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
