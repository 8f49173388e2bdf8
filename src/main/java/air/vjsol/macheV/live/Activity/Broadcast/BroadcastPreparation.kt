/*
 * Runs the setup screen a broadcaster sees before going live, with a camera rehearsal preview, a
 * background and event picker, gift and mic toggles, and a blocked-user list. onCreate disables
 * the main controls and shows a loading dialog, wires the listeners, then re-enables the controls
 * after two seconds. Only one slide-in panel is tracked at a time in fragment; the show* methods
 * toggle it and onTouch closes it on a tap outside. The mDialog field is shared by every dialog
 * here: loading, info, warning, confirm and low battery. startToBroadcast checks the chosen image,
 * event and background in a fixed order before it asks for confirmation.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.CameraActivity
import air.vjsol.macheV.live.DataManager.ImageUploadManager
import air.vjsol.macheV.live.DataManager.PreBroadcastInfoManager
import air.vjsol.macheV.live.DataManager.PreferencesManager
import air.vjsol.macheV.live.DataManager.Singleton
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Broadcast.BackgroundSelection
import air.vjsol.macheV.live.Fragment.Broadcast.EventSelection
import air.vjsol.macheV.live.Fragment.Broadcast.FragmentBrightnessAdjustment
import air.vjsol.macheV.live.Fragment.Broadcast.OptionsFragment
import air.vjsol.macheV.live.Fragment.Broadcast.RehearsalFragment
import air.vjsol.macheV.live.Fragment.Broadcast.TwitterFragment
import air.vjsol.macheV.live.Fragment.Common.FragmentBlockedUsers
import air.vjsol.macheV.live.Model.AppData
import air.vjsol.macheV.live.Model.Broadcaster.PrepBackground
import air.vjsol.macheV.live.Model.Broadcaster.PrepEvent
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.CircleProgressBarDrawable
import air.vjsol.macheV.live.Utility.DialogUtils
import air.vjsol.macheV.live.Utility.PermissionUtils
import air.vjsol.macheV.live.Utility.TwitterSNSHelper
import air.vjsol.macheV.live.Utility.Utility

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso
import com.wowza.gocoder.sdk.api.devices.WOWZAudioDevice
import com.wowza.gocoder.sdk.api.devices.WOWZCameraView

import org.json.JSONObject

/**
 * Listens as the click handler for the settings button and the camera and gallery ids, as the
 * touch handler for the root view, and as the focus handler for the comment input.
 */
class BroadcastPreparation : BaseActivity(), View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Holds the panel currently shown, or null; every show* method and closeFragment read and
     * reset it, and reinitList casts it to BackgroundSelection.
     */
    var fragment: Fragment? = null
    private var mIconSettings: ImageView? = null
    private var mSelectedBg: SimpleDraweeView? = null
    private var mSettingsLayout: LinearLayout? = null
    internal var mCommentInput: EditText? = null
    /**
     * Holds the platform camera passed to setCamera; setBrightness changes its parameters and does
     * nothing while it is null.
     */
    private var mCamera: Camera? = null
    private var goCoderAudioDevice: WOWZAudioDevice? = null
    /**
     * Holds the elapsedRealtime of the last click accepted by mOnClickListener; ignored clicks
     * leave it unchanged.
     */
    private var mLastClickTime: Long = 0
    /**
     * initValues fills these from Singleton, setEventBackground overwrites them, and resetBgVars
     * clears them to empty and false.
     */
    var currentBgId: String = ""
    var currentBgUrl: String = ""
    var isDeletable: Boolean = false
    /**
     * Holds the background that startToBroadcast requires; it may be built from currentBgUrl and
     * currentBgId when only those were restored.
     */
    var mBgObject: PrepBackground? = null
    /**
     * Set only through setSelectedEvent; startToBroadcast refuses to go on while it is null.
     */
    internal var mEventObj: PrepEvent? = null

    /**
     * Holds the inverse of the stored animation preference once initViews has run: preference true
     * leaves this false. onGiftStateChange and showInfoDialog both read it that way.
     */
    internal var mIsGiftOn = false
    /**
     * Starts true; only onMicStateChange flips it, and it decides whether the audio device is
     * muted.
     */
    internal var mIsMicOn = true
    /**
     * Read by setSelectedEvent: while true the circular share button stays invisible after an
     * event is picked.
     */
    var mIsOfficial = false
    /**
     * Set true in initViews when the caster_type extra is anything but 1; it switches the layout,
     * the picker type and the rules in startToBroadcast.
     */
    internal var mIsRadio = false
    internal var mWOWZACamera: WOWZCameraView? = null
    /**
     * Shared by every dialog in this activity, so showing one dialog replaces the reference to the
     * one before.
     */
    internal var mDialog: Dialog? = null
    /**
     * Posts the 3-second auto-dismiss of info and warning dialogs; removeMessages(0) also clears
     * those posted runnables, since a posted runnable carries what 0.
     */
    private var mDialogHandler: Handler? = null
    /**
     * Set after any denied permission so that permissionRequest stops asking again each time
     * onResume runs.
     */
    private var hasAlertPermissionError = false
    internal var manager: PreBroadcastInfoManager? = null

    companion object {
        /**
         * CAMERA_CAPTURE and CAMERA_GALLERY are used both as the "camera" extra and as the request
         * code, so onActivityResult matches either one.
         */
        const val CAMERA_CAPTURE = 1
        const val CAMERA_GALLERY = 2
        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others.
         */
        const val PERMISSIONS_REQUEST_CODE = 4
    }

    internal var mNetworkHelper: VolleyRequestHelper? = VolleyRequestHelper(this)
    private var preference: PreferencesManager = PreferencesManager.getInstance(this)
    internal var appData = AppData.getInstance()
    /**
     * Replaced whole by setBlockList when a block-list request finishes; only this class can
     * assign it.
     */
    var blocklist: ArrayList<BlockListModel> = ArrayList()
        private set
    private var mDialogUtils = DialogUtils()
    private var snsHelper: TwitterSNSHelper? = null
    /**
     * token, secret and twitterProfileUrl are filled by the sign-in callback in onActivityResult
     * and passed on by twitterFragmentDialog.
     */
    private var token: String = ""
    private var secret: String = ""
    private var twitterProfileUrl: String = ""
    internal var mAllowPortrait = false


    /**
     * Builds a new RehearsalFragment on each resume. mIsRadio is already set by initViews in
     * onCreate, so the isRadio argument reflects the caster type.
     */
    override fun onResume() {
        super.onResume()

        // Check if the required permissions have been granted
        val hasPermissions = PermissionUtils.hasPermissions(this, mRequiredPermissions)

        if (hasPermissions) {
            // Start the camera preview display
            val videoFragment = RehearsalFragment()
            val bundle = Bundle()
            bundle.putBoolean("isRadio", mIsRadio)
            videoFragment.arguments = bundle
            val ftVideo = supportFragmentManager.beginTransaction()
            ftVideo.replace(R.id.video_fragment, videoFragment)
            ftVideo.commit()
            // Routes audio capture to the microphone only once the permissions are granted.
            goCoderAudioDevice?.setAudioSource(MediaRecorder.AudioSource.MIC)
        } else {
            permissionRequest()
        }
        // A non-empty upload URL means a radio image was already chosen, so the prompt offers to
        // change it instead.
        if (ImageUploadManager.getInstance().radioUrl.isNotEmpty()) {
            findViewById<TextView>(R.id.radio_photo_text).text = getString(R.string.info_image_change)
        }
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Order matters: the layout must be set before configureWindow calls disable(), and the
     * loading dialog must be up before initValues schedules its dismissal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.preparation_layout)
        configureWindow()

        manager = PreBroadcastInfoManager()
        goCoderAudioDevice = WOWZAudioDevice()
        mDialogHandler = Handler()
        snsHelper = TwitterSNSHelper(this)

        // Loading dialog, dismissed once the views are enabled in initValues()
        mDialog = Utility.createDialog(this, true)
        mDialog?.show()

        initViews()
        initValues()

    }

    /**
     * Lets the layout draw under the system bars, keeps the screen on while preparing, and
     * disables the controls until initValues enables them.
     */
    private fun configureWindow() {
        window?.run {
            setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            decorView?.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(decorView))
        }
        disable()
    }

    /**
     * enable and disable switch the same six controls; the two-second delay in initValues is the
     * only call to enable.
     */
    private fun enable() {
        findViewById<FrameLayout>(R.id.bg_selection_container).isEnabled = true
        findViewById<LinearLayout>(R.id.event_selection_container).isEnabled = true
        findViewById<TextView>(R.id.radio_photo_text).isEnabled = true
        findViewById<FrameLayout>(R.id.circle_btn_twitter).isEnabled = true
        findViewById<TextView>(R.id.btn_start_broadcast).isEnabled = true
        findViewById<ImageButton>(R.id.option_settings).isEnabled = true
    }

    private fun disable() {
        findViewById<FrameLayout>(R.id.bg_selection_container).isEnabled = false
        findViewById<LinearLayout>(R.id.event_selection_container).isEnabled = false
        findViewById<TextView>(R.id.radio_photo_text).isEnabled = false
        findViewById<FrameLayout>(R.id.circle_btn_twitter).isEnabled = false
        findViewById<TextView>(R.id.btn_start_broadcast).isEnabled = false
        findViewById<ImageButton>(R.id.option_settings).isEnabled = false
    }

    /**
     * Locks auto exposure on the given camera; if the driver rejects the parameters, the
     * RuntimeException is swallowed and only mCamera is updated.
     */
    fun setCamera(camera: Camera) {
        try {
            mCamera = camera
            val parameters = camera.getParameters()
            parameters.autoExposureLock = true
            camera.parameters = parameters
        } catch (e: RuntimeException) {
        }

    }

    /**
     * Enables the rotate button only when more than one camera is reported; with an empty or null
     * camera list the button keeps its current state.
     */
    fun setWowzaCamera(camera: WOWZCameraView?) {
        mWOWZACamera = camera
        camera?.cameras?.let {
            if (it.isEmpty()) {
                return
            }
            findViewById<ImageButton>(R.id.option_rotate_camera).isEnabled = it.size > 1
        }
    }

    /**
     * Maps value from 0..100 linearly onto exposure compensation from min to -min. With
     * minExposureCompensation -12: value 0 gives -12, 50 gives 0, 75 gives 6 (2 × 0.25 × 12), and
     * 100 gives 12; toInt truncates toward zero.
     */
    fun setBrightness(value: Int) {
        try {
            val params = mCamera?.parameters
            // With no parameters minBrightness is 0, so newValue becomes 0 and nothing is set.
            val minBrightness = params?.minExposureCompensation ?: 0
            val range = IntArray(2)
            params?.getPreviewFpsRange(range)
            var newValue = (2 * ((value / 100.0f) - 0.5f) * - minBrightness).toInt()
            if (params != null && newValue != params.exposureCompensation) {
                params.exposureCompensation = newValue
            }
            // A fixed preview frame rate (min equals max) is swapped for the first supported range
            // whose bounds differ; if every supported range is fixed, the current one stays. While
            // params is null, range stays [0, 0] and this block does nothing.
            if (range[0] == range[1]) {
                if (params != null) {
                    var pair: IntArray? = null
                    for (i in params.supportedPreviewFpsRange ?: emptyList<IntArray>()) {
                        if (i[0] != i[1]) {
                            pair = i
                            break
                        }
                    }
                    if (pair != null) {
                        params.setPreviewFpsRange(pair[0], pair[1])
                    }
                }
            }
            params?.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
            // Parameters are written back all at once; any RuntimeException from the camera is
            // swallowed.
            mCamera?.parameters = params
        } catch (e: java.lang.RuntimeException) {
        }
    }

    /**
     * Restores the last saved background from Singleton; bgSelectedIndex takes the saved index
     * only when a URL exists and otherwise stays at its initial 0.
     */
    private fun initValues() {
        currentBgId = Singleton.id
        currentBgUrl = Singleton.url
        isDeletable = Singleton.deletable
        mAllowPortrait = Singleton.isAllowPortrait
        if (currentBgUrl.isNotEmpty()) {
            bgSelectedIndex = Singleton.index
        }
        setSelectedBackground()
        // Enables the controls and dismisses the loading dialog two seconds after creation,
        // whatever mDialog refers to by then.
        Handler().postDelayed(Runnable {
            enable()
            mDialog?.dismiss()
        }, 2000)
    }

    /**
     * Reads caster_type with a default of 1, so a missing extra means camera mode; any other value
     * switches to radio mode.
     */
    private fun initViews() {
        disable()
        intent?.let {
            val casterInt = intent.getIntExtra("caster_type", 1)
            val isNotRadio = casterInt == 1
            val view = findViewById<FrameLayout>(R.id.fl_radio_container)
            if (isNotRadio) {
                view.visibility = View.INVISIBLE
            } else {
                mIsRadio = true
                view.visibility = View.VISIBLE
            }
        }
        val twitterProfile = preference.getTwitterProfile()
        if (twitterProfile.isNotEmpty()) {
            twitterProfileUrl = twitterProfile
        }
        mIsGiftOn = preference.isAnimationEnabled()
        val giftImage = if (mIsGiftOn) R.drawable.gift_box_on else R.drawable.gift_box_off
        findViewById<ImageView>(R.id.iv_animation_indicator).setImageResource(giftImage)
        val giftLabel = findViewById<TextView>(R.id.tv_animation_indicator)
        // Shows the label for the stored state, then flips mIsGiftOn so that it holds the inverse.
        // For example, a stored true gives the "on" image and label and leaves mIsGiftOn false.
        giftLabel.text = if (mIsGiftOn) {
            mIsGiftOn = false
            resources.getString(R.string.gift_label_on)
        } else {
            mIsGiftOn = true
            resources.getString(R.string.gift_label_off)
        }
        val liveBtn = findViewById<TextView>(R.id.btn_start_broadcast)
        liveBtn.text = if (mIsRadio) getString(R.string.radio_broadcast_text) else getString(R.string.live_broadcast_text)
        findViewById<LinearLayout>(R.id.ll_animation)?.background = if (mIsRadio) null else getDrawable(R.drawable.bg_settings_item)
        findViewById<LinearLayout>(R.id.ll_reflect).visibility = View.GONE
        // The share button stays hidden until setSelectedEvent decides whether to show it.
        findViewById<FrameLayout>(R.id.circle_btn_twitter).visibility = View.INVISIBLE

        // otherOnclickListener has no debounce; mOnClickListener ignores clicks within one second.
        // Both close the settings panel afterwards.
        findViewById<ImageButton>(R.id.option_rotate_camera).setOnClickListener(otherOnclickListener)
        findViewById<TextView>(R.id.radio_photo_text).setOnClickListener(otherOnclickListener)
        findViewById<LinearLayout>(R.id.event_selection_container).setOnClickListener(otherOnclickListener)
        findViewById<FrameLayout>(R.id.bg_selection_container).setOnClickListener(otherOnclickListener)
        findViewById<LinearLayout>(R.id.ll_adjust_brightness).setOnClickListener(otherOnclickListener)
        findViewById<ImageButton>(R.id.option_close).setOnClickListener(mOnClickListener)
        findViewById<FrameLayout>(R.id.circle_btn_twitter).setOnClickListener(mOnClickListener)
        findViewById<LinearLayout>(R.id.ll_animation).setOnClickListener(mOnClickListener)
        findViewById<LinearLayout>(R.id.ll_mute).setOnClickListener(mOnClickListener)
        findViewById<LinearLayout>(R.id.ll_block_list).setOnClickListener(mOnClickListener)
        findViewById<TextView>(R.id.btn_start_broadcast).setOnClickListener(mOnClickListener)
        findViewById<ImageButton>(R.id.option_settings).setOnClickListener(this)
        mIconSettings = findViewById<ImageView>(R.id.option_settings)
        mCommentInput = findViewById(R.id.et_comment)
        mSelectedBg = findViewById(R.id.bg_selected_photo)
        mSettingsLayout = findViewById(R.id.options)
        mCommentInput?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(this@BroadcastPreparation, v)
                    return true
                }
                return false
            }
        })
        mCommentInput?.setOnClickListener(otherOnclickListener)
        mCommentInput?.onFocusChangeListener = this
        // The root view listens for touches so that onTouch can close panels and the keyboard on
        // taps outside them.
        window.findViewById<View>(android.R.id.content).rootView.setOnTouchListener(this)
        setDefaultImage()
        findViewById<LinearLayout>(R.id.ll_adjust_brightness).visibility = if (mIsRadio) View.GONE else View.VISIBLE
        findViewById<ImageButton>(R.id.option_rotate_camera).visibility = if (mIsRadio) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Builds an android.resource URI from the package, the type name and the entry name of
     * default_mache_bg, so Picasso can load the bundled default background.
     */
    private fun getUriForm(context: Context): Uri {
        return Uri.parse("android.resource://${context.resources.getResourcePackageName(R.drawable.default_mache_bg)}/"
                + "${context.resources.getResourceTypeName(R.drawable.default_mache_bg)}/"
                + context.resources.getResourceEntryName(R.drawable.default_mache_bg))
    }

    private fun setDefaultImage() {
        val uri = getUriForm(this)
        Picasso.get().load(uri.toString()).fit().centerCrop().into(mSelectedBg)
    }

    /**
     * Does nothing for a logged-out user; otherwise the result goes to UnblockUserCallback.
     */
    fun unblockUser(id: String) {
        if (!preference.isUserLoggedIn()) {
            return
        }
        mNetworkHelper?.unblockUser(id, UnblockUserCallback())
    }

    /**
     * Checks run in order, and the first failure shows its warning and returns: radio with no
     * image and no event, radio with no image, no event (or the event label still holds the
     * placeholder that setEventWording writes for indicator 0), then no background. A radio
     * broadcast with an image and an event but no background URL still stops at the last check.
     */
    private fun startToBroadcast() {
        // A background restored only as an id and URL is wrapped into a PrepBackground here, so
        // the background check passes for it.
        if (currentBgUrl.isNotEmpty() && mBgObject == null) {
            val event = PrepBackground()
            event.url = currentBgUrl
            event.id = currentBgId
            mBgObject = event
        }
        if (mIsRadio && ImageUploadManager.getInstance().radioUrl.isEmpty() && mEventObj == null) {
            val errorMessage = getString(R.string.warning_no_selected_image_and_event)
            showWarningDialog(errorMessage)
            return
        }
        if (mIsRadio && ImageUploadManager.getInstance().radioUrl.isEmpty()) {
            val errorMessage = getString(R.string.warning_no_selected_image)
            showWarningDialog(errorMessage)
            return
        }
        if (findViewById<TextView>(R.id.tv_event).text == "番組設定" || mEventObj == null) {
            val errorMessage = getString(R.string.warning_no_selected_event)
            showWarningDialog(errorMessage)
            return
        }
        if (mBgObject == null) {
            val errorMessage = getString(R.string.warning_no_selected_background)
            showWarningDialog(errorMessage)
            return
        }

            // Only when every check passes does a confirmation dialog appear; confirming hands off
            // to StartToBroadcastClickListener, and cancelling dismisses the dialog and clears
            // mDialog.
            val dialogObj = DialogBroadcasts(this)
            val title = getString(R.string.start_broadcasting_question)
            mDialog = dialogObj.showDialogBroadcast(title, false)
            // setCanceledOnTouchOutside(false) means only the two buttons can close this prompt.
            mDialog?.setCanceledOnTouchOutside(false)
            mDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog)?.background = null
            Utility.hideSystemUI(mDialog?.window)
            val cancel = mDialog?.findViewById<TextView>(R.id.tv_cancel)
            val confirm = mDialog?.findViewById<TextView>(R.id.tv_confirm)
            confirm?.text = getString(R.string.txt_OK)
            confirm?.setOnClickListener(StartToBroadcastClickListener(this))
            cancel?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    mDialog?.dismiss()
                    mDialog = null
                }
            })
            mDialog?.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.rl_camera -> openCamera()
            R.id.rl_gallery -> openGallery()
            // Closes any open panel before it toggles the settings menu, so the two never show at
            // once.
            R.id.option_settings -> {
                closeFragment()
                openSettings()
            }
        }
    }

    /**
     * openCamera and openGallery differ only in the mode passed as "camera" and in the request
     * code; "type" picks the radio image or the room background.
     */
    fun openCamera() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", CAMERA_CAPTURE)
        intent.putExtra("type",  if (mIsRadio) "radio_img" else "room_bg")
        intent.putExtra("flag", true)
        startActivityForResult(intent, CAMERA_CAPTURE)
    }

    fun openGallery() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("camera", CAMERA_GALLERY)
        intent.putExtra("type",  if (mIsRadio) "radio_img" else "room_bg")
        intent.putExtra("flag", true)
        startActivityForResult(intent, CAMERA_GALLERY)
    }

    /**
     * Ignores every result that is not RESULT_OK; a capture or gallery result refreshes only the
     * radio image, and only in radio mode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                CAMERA_CAPTURE, CAMERA_GALLERY -> {
                    if (mIsRadio) {
                        setRadioImage()
                    }
                }
                // Request code 50 must carry a non-empty "url" extra. snsHelper turns it into
                // keys, the profile URL is saved to preferences, and the share panel opens.
                50 -> {
                    val url = data?.extras?.getString("url")
                    if (url != null && url.isNotEmpty()) {
                        snsHelper?.onActivityResult(url, resultCode, object: TwitterSNSHelper.KeyCallback{
                            override fun keys(token: String, secret: String, profile_url: String) {
                                this@BroadcastPreparation.token = token
                                this@BroadcastPreparation.secret = secret
                                this@BroadcastPreparation.twitterProfileUrl = profile_url
                                preference.setTwitterProfileUrl(twitterProfileUrl)
                                twitterFragmentDialog()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Clears the placeholder background and stretches the view to fill its parent, then loads the
     * uploaded radio image through Fresco, decoded at about 300×300 and with the old controller
     * reused.
     */
    private fun setRadioImage() {
        val draweeView = findViewById<SimpleDraweeView>(R.id.radio_broadcast_photo)
        if (draweeView.background != null) {
            draweeView.background = null
        }
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        draweeView.layoutParams = params
        val imageRequest: ImageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(ImageUploadManager.getInstance().radioUrl))
                .setResizeOptions(ResizeOptions(300, 300))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(draweeView.controller)
                .build()
        draweeView.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
        draweeView.controller = controller
    }

    /**
     * Passing a null view makes hideSoftKeyboard use the currently focused view's window token.
     */
    private fun openSettings() {
        hideSoftKeyboard(this@BroadcastPreparation, null)
        if (mSettingsLayout?.visibility == View.VISIBLE) {
            mSettingsLayout?.visibility = View.INVISIBLE
        } else {
            mSettingsLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * isBlank also catches whitespace-only URLs, so a URL of "   " falls back to the bundled
     * default image.
     */
    fun setSelectedBackground() {
        val image = findViewById<SimpleDraweeView>(R.id.bg_selected_photo)
        val uri = if (currentBgUrl.isNotEmpty() && !currentBgUrl.isBlank()) currentBgUrl else getUriForm(this).toString()
        Picasso.get().load(uri).fit().centerCrop().into(image)
    }

    /**
     * Keeps mIsGiftOn the inverse of the saved preference. From false it saves true and shows
     * "on", leaving mIsGiftOn true, and the next tap reverses this.
     */
    private fun onGiftStateChange() {
        val indicator = findViewById<ImageView>(R.id.iv_animation_indicator)
        val label = findViewById<TextView>(R.id.tv_animation_indicator)

        if (mIsGiftOn) {
            mIsGiftOn = false
            preference?.setAnimationEnabled(true)
            indicator?.setImageResource(R.drawable.gift_box_on)
            val gift = resources.getString(R.string.gift_label_on)
            label?.text = gift
        } else {
            mIsGiftOn = true
            preference?.setAnimationEnabled(false)
            indicator?.setImageResource(R.drawable.gift_box_off)
            val gift = resources.getString(R.string.gift_label_off)
            label?.text = gift
        }
        showInfoDialog("gift")
    }

    /**
     * Flips mIsMicOn and shows its message before the enabled check. While the 3-second lockout is
     * on, the listener's own view is disabled, so clicks do not arrive here.
     */
    private fun onMicStateChange() {
        var statusBarHeight = 0
        mIsMicOn = !mIsMicOn

        showInfoDialog("mic")

        val bottomIcon = findViewById<LinearLayout>(R.id.ll_mute)
        val iconLabel = findViewById<TextView>(R.id.mic_notification)
        val microphoneIcon = findViewById<ImageView>(R.id.img_opt_mic)
        val bottomIconLabel = findViewById<TextView>(R.id.tv_mic_label)

        val layoutParams = iconLabel.layoutParams as LinearLayout.LayoutParams

        val topIcon = findViewById<FrameLayout>(R.id.ll_header_options)
        val layoutParamsTopIcon = topIcon.layoutParams as FrameLayout.LayoutParams
        statusBarHeight = Utility.getStatusBarHeight(this)

        if (!bottomIcon.isEnabled) {
            return
        }

        // The margins keep the mute label and the header in step. With a status bar height of 24,
        // muting sets the label margin to 24 and moves the header up 12, and unmuting takes 24 off
        // the label margin and moves the header back down 12.
        if (mIsMicOn) {
            goCoderAudioDevice?.setMuted(false)
            layoutParams.topMargin -= statusBarHeight
            iconLabel.layoutParams = layoutParams
            layoutParamsTopIcon.topMargin += (statusBarHeight / 2)
            findViewById<FrameLayout>(R.id.ll_header_options).layoutParams = layoutParamsTopIcon
            microphoneIcon?.setImageResource(R.drawable.microphone_on)
            iconLabel.visibility = View.GONE
            bottomIconLabel?.text = resources.getString(R.string.mic_label_on)
        } else {
            goCoderAudioDevice?.setMuted(true)
            layoutParams.topMargin = statusBarHeight
            iconLabel.layoutParams = layoutParams
            layoutParamsTopIcon.topMargin -= (statusBarHeight / 2)
            findViewById<FrameLayout>(R.id.ll_header_options).layoutParams = layoutParamsTopIcon
            microphoneIcon?.setImageResource(R.drawable.microphone_off)
            iconLabel.visibility = View.VISIBLE
            bottomIconLabel?.text = resources.getString(R.string.mic_label_off)
        }

        // Block repeated toggling until the info message has been shown
        bottomIcon.isEnabled = false
        // The lockout matches the info dialog's 3-second auto-dismiss.
        Handler().postDelayed( {
            bottomIcon.isEnabled = true
        }, 3000)
    }

    /**
     * Messages for "gift" follow the inverted flag: true means the feature was just turned off.
     * Any other type gives an empty message.
     */
    private fun showInfoDialog(infoType: String) {
        val message = when (infoType) {
            "mic" -> {
                if (mIsMicOn) {
                    getString(R.string.mic_message_on)
                } else {
                    getString(R.string.mic_message_off)
                }
            }
            "gift" -> {
                if (mIsGiftOn) {
                    getString(R.string.gift_message_label_off)
                } else {
                    getString(R.string.gift_message_label_on)
                }
            }
            else -> ""
        }

        // The listener on the old dialog is removed before dismissing it, because that listener
        // sets mDialog to null and would otherwise wipe out the new dialog assigned next.
        mDialogHandler?.removeMessages(0)
        mDialog?.setOnDismissListener(null)
        mDialog?.dismiss()
        mDialog = mDialogUtils.infoMessageModal(this, message)
        mDialog?.setCanceledOnTouchOutside(true)
        mDialog?.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                mDialogHandler?.removeMessages(0)
                di.dismiss()
                mDialog = null
            }
        })
        if (mDialog != null && !mDialog!!.isShowing) {
            mDialog?.show()
            mDialogHandler?.postDelayed(Runnable {
                mDialog?.dismiss()
            }, 3000);
        }
    }

    /**
     * Unlike showInfoDialog, this overwrites mDialog directly; the new dialog closes itself after
     * 3 seconds or on an outside tap, and either way mDialog becomes null.
     */
    fun showWarningDialog(errorMessage: String) {
        mDialog = mDialogUtils.infoMessageModal(this, errorMessage)
        mDialog?.setCanceledOnTouchOutside(true)
        mDialog?.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                mDialogHandler?.removeMessages(0)
                di.dismiss()
                mDialog = null
            }
        })
        if (mDialog != null && !mDialog!!.isShowing) {
            mDialog?.show()
            mDialogHandler?.postDelayed(Runnable {
                mDialog?.dismiss()
                mDialog = null
            }, 3000)
        }
    }

    /**
     * The only button closes the dialog and finishes the activity; the cancel button is hidden.
     */
    fun showDialogLowBattery() {
        var dialog: DialogBroadcasts = DialogBroadcasts(this)
        val message = getString(R.string.low_batt)
        mDialog =  dialog.showDialogBroadcast(message, false)
        val confirm = mDialog?.findViewById<TextView>(R.id.tv_confirm)
        mDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        mDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        confirm?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                mDialog?.dismiss()
                finish()
            }
        })
        mDialog?.show()
    }

    /**
     * The panel is committed before the list is assigned. The commit runs later on the main
     * thread, so the list is already in place when the fragment starts. The panel is not stored in
     * fragment, so the toggle and tap-outside logic do not track it.
     */
    fun setBlockList(list: ArrayList<BlockListModel>, opensFragment: Boolean) {
        if (opensFragment) {
            val blockedUsersFragment = FragmentBlockedUsers()
            commitFragment(blockedUsersFragment)
        }
        blocklist = list
    }

    /**
     * The error callback is empty, so a failed request leaves both the list and the screen
     * unchanged.
     */
    fun requestBlockedList(opensFragment: Boolean) {
        mNetworkHelper?.getBlockedList(object: VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                val model = BlockListModel()
                val blockArray = model.createList(result)
                setBlockList(blockArray, opensFragment)
            }

            override fun error(error_code: String, errorMessage: String) {
            }
        })
    }

    private fun hideSoftKeyboard(context: Context, view: View?) {
        val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE)
            as InputMethodManager
        // If both the given view and currentFocus are null, a null token is passed.
        inputMethodManager.hideSoftInputFromWindow((view ?: currentFocus)?.windowToken, 0)
    }

    private fun closeSettings() {
        if (mSettingsLayout?.visibility == View.VISIBLE) {
            mSettingsLayout?.visibility = View.INVISIBLE
        }
    }

    /**
     * Detaches the tracked panel with slide animations and always clears fragment, even when
     * nothing was shown.
     */
    private fun closeFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down,
                R.anim.slide_out_down, R.anim.slide_out_up)
        fragment?.let {
            transaction.detach(it).commit()
        }
        fragment = null
    }

    /**
     * Replaces whatever is in fragment_holder but does not update fragment; callers assign it
     * themselves.
     */
    private fun commitFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down,
            R.anim.slide_out_down, R.anim.slide_out_up)
        transaction.replace(R.id.fragment_holder, fragment).commit()
    }

    /**
     * Indicator 0 writes the placeholder label that startToBroadcast treats as no event and hides
     * the division; 1 and 2 show the event name with one of two division labels; any other value
     * changes nothing.
     */
    fun setEventWording(indicator: Int, data: PrepEvent?) {
        if (indicator == 0) {
            findViewById<TextView>(R.id.tv_event).text = "番組設定"
            findViewById<TextView>(R.id.division).visibility = View.GONE
        } else if (indicator == 1) {
            findViewById<TextView>(R.id.tv_event).text = data?.name
            findViewById<TextView>(R.id.division).text = "公式配信"
            findViewById<TextView>(R.id.division).visibility = View.VISIBLE
        } else if (indicator == 2) {
            findViewById<TextView>(R.id.tv_event).text = data?.name
            findViewById<TextView>(R.id.division).text = "フリー配信"
            findViewById<TextView>(R.id.division).visibility = View.VISIBLE
        }
    }

    /**
     * A null event blanks the label and clears mEventObj, which blocks startToBroadcast.
     */
    fun setSelectedEvent(event: PrepEvent?) {
        mEventObj = event
        findViewById<TextView>(R.id.tv_event)?.let {
            it.text = event?.name
        }
        findViewById<FrameLayout>(R.id.circle_btn_twitter).visibility = if (mIsOfficial) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Keeps mBgObject and the three current fields in step; reinitList also calls this after
     * changing mBgObject in place.
     */
    public fun setEventBackground(obj: PrepBackground) {
        currentBgId = obj.id
        currentBgUrl = obj.url
        isDeletable = obj.deletable
        mBgObject = obj
    }

    /**
     * -1 marks no selected background, unlike the initial 0 of bgSelectedIndex.
     */
    private fun resetBgVars() {
        currentBgId = ""
        currentBgUrl = ""
        isDeletable = false
        mBgObject = null
        bgSelectedIndex = -1
    }

    // Updates the selection after the background with the given id was deleted
    public fun reinitList(id: String) {
        // Handles a deleted background id against the saved selection in Singleton and the current
        // one. Deleting the saved one clears everything. Deleting an unsaved current choice falls
        // back to the saved one. Deleting any other background re-highlights the current URL. Must
        // be called while fragment is a BackgroundSelection, since each branch casts it.
        if (Singleton.id.isNotEmpty()) {
            if (id == Singleton.id) {
                resetBgVars()
                Singleton.clearVars()
                setDefaultImage()
                (fragment as BackgroundSelection).resetIndexToHideBorder()
            } else if (id == currentBgId && id != Singleton.id) {
                // Mutates mBgObject in place to the saved values; if mBgObject is null, these
                // lines and the following setEventBackground are skipped.
                mBgObject?.id = Singleton.id
                mBgObject?.url = Singleton.url
                mBgObject?.deletable = true
                mBgObject?.let { setEventBackground(it) }
                (fragment as BackgroundSelection).searchItem(Singleton.url)
            } else if (id == currentBgId && id == Singleton.id) {
            } else {
                (fragment as BackgroundSelection).searchItem(currentBgUrl)
            }
        } else {
            // With nothing saved, deleting the current choice resets to the default image;
            // deleting another one re-highlights the current URL only if a choice exists.
            if (id == currentBgId) {
                resetBgVars()
                setDefaultImage()
                (fragment as BackgroundSelection).resetIndexToHideBorder()
            } else if (currentBgId.isNotEmpty() && id != currentBgId) {
                (fragment as BackgroundSelection).searchItem(currentBgUrl)
            }
        }
    }

    private fun permissionRequest() {
        // Below API 23 permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */) {
            if (hasAlertPermissionError) {
                return
            }
            requestPermissions(mRequiredPermissions, PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * The first denied result sets the flag, shows the alert and returns without calling super. An
     * empty grantResults array, as when the request is interrupted, counts as no denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAlertPermissionError = true
                    PermissionUtils.alertPermissionError(this, getString(R.string.txt_broadcast_permission_error))
                    return
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Shown as a full-screen DialogFragment with the "TWITTER" tag but still stored in fragment,
     * so closeFragment and onTouch treat it like the other panels.
     */
    private fun twitterFragmentDialog() {
        val twitterFragment = TwitterFragment()
        fragment = twitterFragment
        twitterFragment?.setTwitterProfileUrl(twitterProfileUrl)
        twitterFragment?.setKeys(token, secret)
        twitterFragment?.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        twitterFragment?.show(supportFragmentManager, "TWITTER")
    }

    private fun initBrightnessFragment() {
        fragment = FragmentBrightnessAdjustment()
        commitFragment(fragment!!)
    }

    /**
     * The four show* methods share one toggle. With no panel open it opens this one. With another
     * panel open it closes that panel and opens this one. With this panel open it closes it.
     */
    private fun showAdjustBrightness() {
        if (fragment == null) {
            initBrightnessFragment()
        } else {
            if (fragment !is FragmentBrightnessAdjustment) {
                closeFragment()
                initBrightnessFragment()
            } else {
                closeFragment()
            }
        }
    }

    private fun initEventSelectionFragment() {
        fragment = EventSelection()
        commitFragment(fragment!!)
    }

    private fun showEventSelection() {
        if (fragment == null) {
            initEventSelectionFragment()
        } else {
            if (fragment !is EventSelection) {
                closeFragment()
                initEventSelectionFragment()
            } else {
                closeFragment()
            }
        }
    }

    private fun initBGSelectionFragment() {
        fragment = BackgroundSelection()
        commitFragment(fragment!!)
    }

    private fun showBackgroundSelection() {
        if (fragment == null) {
            initBGSelectionFragment()
        } else {
            if (fragment !is BackgroundSelection) {
                closeFragment()
                initBGSelectionFragment()
            } else {
                closeFragment()
            }
        }
    }

    private fun initOptions() {
        fragment = OptionsFragment()
        commitFragment(fragment!!)
    }

    private fun showOptionsFragment() {
        if (fragment == null) {
            initOptions()
        } else {
            if (fragment !is OptionsFragment) {
                closeFragment()
                initOptions()
            } else {
                closeFragment()
            }
        }
    }

    /**
     * Handles only ACTION_DOWN. A tap outside the visible settings menu hides it and consumes the
     * event, skipping the other checks. Otherwise a tap outside a visible panel closes it, and a
     * tap outside the comment box drops its focus and hides the keyboard.
     */
    override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
        if (p1 != null && p1.action == MotionEvent.ACTION_DOWN) {
            // Close the settings panel on a tap outside it
            val v = Rect()
            mSettingsLayout?.getGlobalVisibleRect(v)
            if (v.contains(p1.rawX.toInt(), p1.rawY.toInt()).not() &&
                mSettingsLayout?.visibility == View.VISIBLE) {
                mSettingsLayout?.visibility = View.INVISIBLE
                return true
            }
            fragment?.let {
                if (it.isVisible) {
                    val fragBounds = Rect()
                    it.view?.getGlobalVisibleRect(fragBounds)
                    if (!fragBounds.contains(p1.rawX.toInt(), p1.rawY.toInt())) {
                        closeFragment()
                    }
                }
            }
            val t = Rect()
            mCommentInput?.getGlobalVisibleRect(t)
            if (!t.contains(p1.rawX.toInt(), p1.rawY.toInt())) {
                mCommentInput?.clearFocus()
                hideSoftKeyboard(this, mCommentInput)
            }
        }
        // The return value comes from the activity's own onTouchEvent, which decides whether the
        // touch counts as handled.
        return super.onTouchEvent(p1)
    }

    private val otherOnclickListener = View.OnClickListener {
        when (it.id) {
            R.id.event_selection_container -> {
                showEventSelection()
                hideSoftKeyboard(this@BroadcastPreparation, null)
            }
            R.id.bg_selection_container -> {
                showBackgroundSelection()
                hideSoftKeyboard(this@BroadcastPreparation, null)
            }
            R.id.ll_adjust_brightness -> {
                showAdjustBrightness()
            }
            R.id.radio_photo_text -> {
                showOptionsFragment()
            }
            // Switching cameras gives a new platform device, so exposure lock and the last saved
            // brightness are applied again to it.
            R.id.option_rotate_camera -> {
                mWOWZACamera?.switchCamera()
                mWOWZACamera?.camera?.platformDevice?.let {
                    setCamera(it)
                }
                setBrightness(preference.getBrightnessLastValue())
            }
            R.id.et_comment -> {
                closeFragment()
            }
        }
        closeSettings()
    }

    private val mOnClickListener = View.OnClickListener {
            // Debounces by one second: with an accepted click at 5000 ms, a click at 5600 ms is
            // ignored and one at 6100 ms is handled.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            when (it.id) {
                R.id.btn_start_broadcast -> {
                    startToBroadcast()
                }
                R.id.option_close -> {
                    finish()
                }
                // Opens the share panel straight away when both a stored access token and a stored
                // secret exist; otherwise snsHelper starts the access check.
                R.id.circle_btn_twitter -> {
                    if (preference.getAccessToken().isNotEmpty() && preference.getAccessTokenSecret().isNotEmpty()) {
                        twitterFragmentDialog()
                    } else {
                        snsHelper?.checkAccess()
                    }
                }
                R.id.ll_animation -> {
                    onGiftStateChange()
                }
                R.id.ll_mute -> {
                    onMicStateChange()
                }
                R.id.ll_block_list -> {
                    requestBlockedList(true)
                }
            }
        closeSettings()
    }

    /**
     * When the comment input gains focus, the open panel and the settings menu close so they do
     * not cover the keyboard.
     */
    override fun onFocusChange(p0: View?, p1: Boolean) {
        if (p1) {
            closeFragment()
            closeSettings()
        }
    }

    /**
     * bgSelectedIndex is set from Singleton in initValues and reset to -1 in resetBgVars; the
     * other indexes keep these starting values in the code here.
     */
    var bgSelectedIndex: Int? = 0
    var evSelectedIndex: Int? = -1
    var evBannerIndex: Int? = 0
    var bgScrollIndex: Int = 0
    var evScrollIndex: Int = 0
    /**
     * Checked in onResume and requested in permissionRequest; all four must be granted before the
     * rehearsal preview starts.
     */
    private val mRequiredPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
