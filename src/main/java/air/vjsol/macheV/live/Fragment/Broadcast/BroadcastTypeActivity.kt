/*
 * Shows an animated panel for choosing a video or radio broadcast, then opens the preparation
 * screen with that choice and closes itself. Touches on the root content view go to
 * onCheckViewOutClick, which compares an ACTION_DOWN's screen coordinates with the panel's visible
 * rectangle. A press outside the panel calls the registered listener, here this activity, whose
 * onTouchOutside finishes with a slide animation. mIsClosing lets that close happen once, and
 * mLastClickTime suppresses rapid repeated choice clicks.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.Interface.OnTouchOutsideViewListener
import air.vjsol.macheV.live.R

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout

class BroadcastTypeActivity : BaseActivity(), OnTouchOutsideViewListener {

    private lateinit var mView: View
    private var mContainer: LinearLayout? = null
    private var mLiveVideo: RelativeLayout? = null
    private var mLiveRadio: RelativeLayout? = null

    /**
     * Both choice holders share this listener; the tapped view's id picks caster_type 2 for radio
     * or 1 for video, and any other id starts the screen with no extra.
     */
    private val startBCListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // ignore clicks within one second of the previous one
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            val intent = Intent(this@BroadcastTypeActivity, BroadcastPreparation::class.java)
            // FORWARD_RESULT passes the result this activity was asked for on to
            // BroadcastPreparation, which matters because finish follows at once.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            when (view.id) {
                R.id.rl_radio_holder -> intent.putExtra("caster_type", 2)
                R.id.rl_video_holder -> intent.putExtra("caster_type", 1)
            }
            startActivity(intent)
            finish()
        }
    }

    private var mIsClosing: Boolean = false
    private var mLastClickTime: Long = 0
    private var mTouchOutsideView: View? = null
    private var mOnTouchOutsideViewListener: OnTouchOutsideViewListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_broadcast_type)

        val anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up)
        // init view
        mContainer = findViewById(R.id.type_container)
        mLiveVideo = findViewById(R.id.rl_video_holder)
        mLiveRadio = findViewById(R.id.rl_radio_holder)

        mContainer?.startAnimation(anim)

        mLiveRadio?.setOnClickListener(startBCListener)
        mLiveVideo?.setOnClickListener(startBCListener)

        // Listening on the window's content root catches touches anywhere, outside the panel too;
        // returning true consumes every touch.
        mView = this.findViewById<View>(android.R.id.content)!!
        mView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                if (p1 != null) {
                    onCheckViewOutClick(p1)
                }
                return true
            }
        })
        // Lets the window's layout extend beyond the normal screen bounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Must run after mContainer is looked up, because the panel reference is copied here; a
        // null panel means outside touches never close the screen.
        setOnTouchOutsideViewListener(mContainer, this)

    }

    private fun setOnTouchOutsideViewListener(
        mContainer: View?,
        listener: OnTouchOutsideViewListener?
    ) {
        mTouchOutsideView = mContainer
        mOnTouchOutsideViewListener = listener
    }

    private fun onCheckViewOutClick(event: MotionEvent) {
        if (mIsClosing) {
            return
        }

        val action: Int = event.action
        if (action == MotionEvent.ACTION_DOWN && mOnTouchOutsideViewListener != null && mTouchOutsideView != null) {
            if (mTouchOutsideView!!.visibility == View.VISIBLE) {
                val rect = Rect()
                if (mTouchOutsideView != null)
                    mTouchOutsideView!!.getGlobalVisibleRect(rect)
                // Raw coordinates are used because getGlobalVisibleRect gives screen-space bounds;
                // for example, a press at y=50 with the panel starting at y=400 counts as outside.
                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    // Set before the callback so further touches during the exit animation are
                    // ignored.
                    mIsClosing = true
                    if (mOnTouchOutsideViewListener != null)
                        mOnTouchOutsideViewListener!!.onTouchOutside(mTouchOutsideView, event)
                }
            }
        }
    }

    override fun onTouchOutside(view: View?, event: MotionEvent?) {
        finish()
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_down)
    }
}
