/*
 * Shows a camera preview for rehearsing before a broadcast, using the GoCoder SDK camera view.
 * onCreateView inflates the layout, shows or hides a radio background from the isRadio argument,
 * and creates the SDK and camera view once. It adds the camera view to its container only after
 * the first layout gives a nonzero size, so the size-based layout params read real dimensions.
 * onResume starts the preview and onPause stops it; the preview listener then passes the camera
 * objects and the last brightness to the hosting BroadcastPreparation and hides a black cover a
 * second later.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.wowza.gocoder.sdk.api.WowzaGoCoder
import com.wowza.gocoder.sdk.api.devices.WOWZCamera
import com.wowza.gocoder.sdk.api.devices.WOWZCameraView
import com.wowza.gocoder.sdk.api.errors.WOWZError
import com.wowza.gocoder.sdk.api.geometry.WOWZSize
import com.wowza.gocoder.sdk.api.graphics.WOWZColor

class RehearsalFragment : Fragment() {
    private lateinit var v: View

    private var goCoder: WowzaGoCoder? = null
    /**
     * Created once in initCameraGoCoder and set back to null in onDestroy.
     */
    var cameraView: WOWZCameraView? = null

    /**
     * Set from the fragment arguments in onCreateView and read again in onResume to decide whether
     * the black cover appears.
     */
    private var mIsRadio: Boolean = false

    private val previewStatusListener = object : WOWZCameraView.PreviewStatusListener {
        override fun onWZCameraPreviewStarted(wzCamera: WOWZCamera, wzSize: WOWZSize, i: Int) {
            Log.d("WOWZA CAMERA", "WZ camera started")

            // Runs only while the view still holds a camera; every call casts activity to
            // BroadcastPreparation, so the fragment must be hosted by that activity.
            cameraView?.camera?.let {
                cameraView?.camera?.getPlatformDevice()?.let { it1 -> (activity as BroadcastPreparation).setCamera(it1) }
                (activity as BroadcastPreparation).setWowzaCamera(cameraView)
                (activity as BroadcastPreparation).setBrightness(MainApplication.preferencesManager.brightnessLastValue)

                // Hides the black screen a second after the preview has started
                val handler = Handler()
                // view is read when the delayed runnable fires, so if the fragment has no view by
                // then the null check skips the update.
                handler.postDelayed({
                    view?.findViewById<View>(com.vjsol.macheV.live.android.R.id.black_screen)?.let {
                        it.visibility = View.GONE
                    }
                }, 1000)
            }
        }

        override fun onWZCameraPreviewStopped(i: Int) {
            Log.d("WOWZA CAMERA", "WZ camera stopped")
        }

        override fun onWZCameraPreviewError(wzCamera: WOWZCamera, wzError: WOWZError) {
            Log.d("WOWZA CAMERA", "WZ camera error")
            // Only error code 51 brings up a dialog from the activity; any other error is only
            // logged.
            if (wzError.errorCode == 51) {
                (activity as BroadcastPreparation).showDialogLowBattery()
            }
        }
    }



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.rehearsal_fragment, container, false)

        // A missing arguments bundle or missing key both count as not radio.
        mIsRadio = this.arguments?.getBoolean("isRadio", false) ?: false
        v.findViewById<ImageView>(com.vjsol.macheV.live.android.R.id.radio_background).visibility = if (mIsRadio == false) View.GONE else View.VISIBLE

        initCameraGoCoder()

        // Before the first layout pass the container has zero size, so the camera view is added
        // only once the root has a nonzero measured size; the listener removes itself so the view
        // is added just once.
        v.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (v.measuredWidth > 0 && v.measuredHeight > 0) {
                    v.viewTreeObserver.removeOnGlobalLayoutListener(this);
                    (v.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.camera_preview_container)).addView(
                            cameraView,
                            createLayoutParamsForCameraView(v)
                    )
                }
            }
        })

        // init has already run, so getLastError reports why it produced no instance.
        if (goCoder == null) {
            val goCoderInitError = WowzaGoCoder.getLastError()
            Log.d("GoCoder SDK error: ", goCoderInitError.errorDescription)
            return null
        }

        return v
    }

    private inline fun <T : View> afterMeasured(view: T, crossinline f: T.() -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    view.f()
                }
            }
        })
    }

    private fun initCameraGoCoder() {
        // The guard stops a repeated onCreateView on the same fragment from creating a second SDK
        // instance and camera view.
        if (goCoder == null) {
            goCoder = WowzaGoCoder.init(activity, "GOSK-XXXX-XXXX-XXXX-XXXX-XXXX")
            cameraView = WOWZCameraView(context)
            cameraView!!.setCameraByDirection(1)
            cameraView!!.setVideoBackgroundColor(WOWZColor.DARKGREY)
            cameraView!!.setScaleMode(2)
            cameraView!!.setPreviewStatusListener(previewStatusListener)
        }
    }

    override fun onResume() {
        super.onResume()
        // For video the black cover is shown on every resume and the preview-started callback
        // hides it again; in radio mode it stays hidden.
        view?.findViewById<View>(com.vjsol.macheV.live.android.R.id.black_screen)?.let {
            it.visibility = if (mIsRadio == false) View.VISIBLE else View.GONE
        }
        cameraView?.startPreview()
    }

    override fun onPause() {
        super.onPause()

        // Stops only a running preview, so pausing before the preview ever started does nothing.
        if (cameraView != null && cameraView?.isPreviewing == true) {
            cameraView?.stopPreview()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The view's preview and the camera's own preview are both stopped before the camera is
        // released; the listener is then detached and cameraView set to null so later callbacks
        // and lifecycle calls find no camera.
        cameraView?.stopPreview()
        cameraView?.camera?.stopPreview()
        cameraView?.camera?.release()
        cameraView?.clearView()
        cameraView?.setPreviewStatusListener(null)
        cameraView = null
    }

    fun createLayoutParamsForCameraView(view: View): FrameLayout.LayoutParams {
        val displaymetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displaymetrics)

        val width: Int = view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.camera_preview_container).width
        val height: Int = view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.camera_preview_container).height

        // A 1080 by 2340 screen gives a ratio of about 2.17; a 1200 by 1600 screen gives about
        // 1.33.
        val screenRatio = displaymetrics.heightPixels.toDouble() / displaymetrics.widthPixels

        val layoutWidth: Int
        val layoutHeight: Int
        // With the taller screen and a container 1920 high, the height becomes 1920 * 9 / 16 =
        // 1080; with the wider screen and a container 1200 wide, the width becomes 1200 * 16 / 9 =
        // 2133, truncated by integer division.
        if (screenRatio >= 16.0 / 9.0) {
            layoutWidth = WindowManager.LayoutParams.MATCH_PARENT
            layoutHeight = height * 9 / 16
        } else {
            layoutWidth = width * 16 / 9
            layoutHeight = WindowManager.LayoutParams.MATCH_PARENT
        }
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(layoutHeight, layoutWidth)
        layoutParams.gravity = Gravity.CENTER
        return layoutParams
    }
}
