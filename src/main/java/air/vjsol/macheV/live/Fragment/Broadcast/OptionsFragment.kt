/*
 * Presents a camera-or-gallery choice sheet and removes itself by detaching from its parent
 * fragment manager. Every touch on the root view is checked, and an ACTION_DOWN outside the
 * on-screen bounds of ll_container is reported to this fragment's own onTouchOutside, which closes
 * the sheet. The cancel row closes it too. Picking camera or gallery first closes the sheet, then
 * calls openCamera or openGallery on whichever of the four known host activity types is present.
 * Any other host gets only the close.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.Activity.Menu.TalentEditProfileActivity
import air.vjsol.macheV.live.Activity.Menu.TalentGalleryActivity
import air.vjsol.macheV.live.Activity.Menu.ViewerProfileActivity
import air.vjsol.macheV.live.Interface.OnTouchOutsideViewListener
import air.vjsol.macheV.live.R

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

class OptionsFragment : Fragment(), OnTouchOutsideViewListener, View.OnClickListener {
    private lateinit var mView: View
    /**
     * The view whose bounds define "inside" and the listener told about outside touches. Both are
     * set once in onCreateView, and the listener is this fragment.
     */
    private var mTouchOutsideView: View? = null
    private var mOnTouchOutsideViewListener: OnTouchOutsideViewListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.options_layout, container, false)
        mView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                checkOutSideTouch(event)
                // Returning true consumes the ACTION_DOWN, so the root keeps receiving the
                // gesture. Only that down event is checked, though.
                return true
            }
        })

        // Touches outside ll_container, such as on the dimmed margin, dismiss the sheet. Touches
        // inside it do not.
        setOnTouchOutsideViewListener(mView.findViewById<LinearLayout>(R.id.ll_container), this)

        val headerLayout = mView.findViewById<View>(R.id.options_header) as LinearLayout
        // The header row is hidden, so only the camera, gallery and cancel rows show.
        headerLayout.visibility = View.GONE;

        val cancelLayout = mView.findViewById<View>(R.id.ll_cancel) as LinearLayout
        cancelLayout.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                close()
            }
        })

        mView.findViewById<LinearLayout>(R.id.rl_camera).setOnClickListener(this);
        mView.findViewById<LinearLayout>(R.id.rl_gallery).setOnClickListener(this);
        return mView
    }

    private fun setOnTouchOutsideViewListener(view: View?, listener: OnTouchOutsideViewListener?) {
        mTouchOutsideView = view
        mOnTouchOutsideViewListener = listener
    }

    private fun checkOutSideTouch(event: MotionEvent?) {
        if (event != null) {
            // Only the initial press counts, so a drag that starts inside and ends outside does
            // not dismiss.
            if (event.action != MotionEvent.ACTION_DOWN) {
                return
            }
            if (mOnTouchOutsideViewListener != null) {
                // A hidden container yields no outside touches at all.
                if (mTouchOutsideView != null && mTouchOutsideView!!.visibility == View.VISIBLE) {
                    val coordinates = Rect()
                    // getGlobalVisibleRect gives screen coordinates, matching rawX and rawY rather
                    // than view-local x and y. For a container at (0,1200)-(1080,1920), a tap at
                    // (540,600) lies outside and closes the sheet.
                    mTouchOutsideView!!.getGlobalVisibleRect(coordinates)
                    if (!coordinates.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        // Dispatch touch outside event when touchable view is visible, and touch point is outside of its boundary.
                        if (null != mOnTouchOutsideViewListener) {
                            mOnTouchOutsideViewListener!!.onTouchOutside(mTouchOutsideView, event)
                        }
                    }
                }
            }
        }
    }


    override fun onTouchOutside(view: View?, event: MotionEvent?) {
        close();
    }

    override fun onClick(view: View?) {
        // commit only schedules the detach, so activity is still available for the host calls
        // below.
        close()
        when (view?.id) {
            R.id.rl_camera -> {
                // Each host type is checked in turn. A host other than these four activities gets
                // no camera or gallery call.
                if (activity is BroadcastPreparation) {
                    (activity as BroadcastPreparation).openCamera()
                }
                if (activity is ViewerProfileActivity) {
                    (activity as ViewerProfileActivity).openCamera()
                }
                if (activity is TalentEditProfileActivity) {
                    (activity as TalentEditProfileActivity).openCamera()
                }
                if (activity is TalentGalleryActivity) {
                    (activity as TalentGalleryActivity).openCamera()
                }
            }
            R.id.rl_gallery -> {
                if (activity is BroadcastPreparation) {
                    (activity as BroadcastPreparation).openGallery()
                }
                if (activity is ViewerProfileActivity) {
                    (activity as ViewerProfileActivity).openGallery()
                }
                if (activity is TalentEditProfileActivity) {
                    (activity as TalentEditProfileActivity).openGallery()
                }
                if (activity is TalentGalleryActivity) {
                    (activity as TalentGalleryActivity).openGallery()
                }
            }
        }
    }

    private fun close() {
        // parentFragmentManager is read only while the fragment is added, so a repeated close on
        // an already-detached fragment does nothing.
        if (isAdded()) {
            val ft = parentFragmentManager.beginTransaction()
            // Enter, exit, pop-enter and pop-exit animations, matching the ones FragmentUserList
            // uses when it detaches.
            ft.setCustomAnimations(
                R.anim.slide_in_up,
                R.anim.slide_in_down,
                R.anim.slide_out_down,
                R.anim.slide_out_up
            )
            ft.detach(this@OptionsFragment).commit()
        }

    }

}
