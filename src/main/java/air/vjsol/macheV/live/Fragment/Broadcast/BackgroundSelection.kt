/*
 * Shows the saved room backgrounds in a horizontal list, lets the user pick one, delete one, or
 * add one from the camera or gallery. A local copy of Singleton.listOfBackgrounds backs the
 * adapter, and every insert or delete writes the whole copy back to the singleton. The selected
 * and scrolled positions live in the host BroadcastPreparation activity as bgSelectedIndex and
 * bgScrollIndex, so they persist outside this fragment. A click smooth-scrolls the item to the
 * center and sets snapping. The next idle scroll state then re-centers the item exactly and
 * detaches the fragment.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.Activity.Top.CameraActivity
import air.vjsol.macheV.live.Adapters.Preparation.AdapterPreparation
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.DataManager.ImageUploadManager
import air.vjsol.macheV.live.DataManager.Singleton
import air.vjsol.macheV.live.Model.Broadcaster.PrepBackground
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.EdgeDecorator

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.background_layout.view.*

import kotlin.math.abs
import kotlin.math.max

/**
 * The host activity must be a BroadcastPreparation, because nearly every path casts activity to it
 * without a check.
 */
class BackgroundSelection : Fragment(), View.OnClickListener, AdapterPreparation.ViewCallback, AdapterPreparation.DeleteCallback {

    private var adapter: AdapterPreparation? = null
    private var animUp: Animation? = null
    private var animDown: Animation? = null
    /**
     * Set in onTargetFound of a click-driven smooth scroll. The next SCROLL_STATE_IDLE clears it
     * and detaches the fragment.
     */
    private var snapping = false
    /**
     * Filled from Singleton.listOfBackgrounds in onCreateView. After each insert or delete it is
     * copied back into the singleton.
     */
    private var list: ArrayList<PrepBackground>? = null
    /**
     * Last item view reported by hide or click. Its frame_border background is cleared before
     * another item is highlighted.
     */
    private var oldView: View? = null
    private var currentView: View? = null

    /**
     * Used only through findSnapView, to find the child nearest the center. It is never attached
     * to the RecyclerView here.
     */
    private var pagerSnap = PagerSnapHelper()

    /**
     * Left-edge offset that centers an item, computed once after the first measurement. It is null
     * if no child existed then, and init skips the initial scroll in that case.
     */
    private var offset: Int? = 0

    companion object {
        /**
         * Serve both as request codes and as the "camera" extra, so onActivityResult can treat the
         * two results the same way.
         */
        const val CAMERA_CAPTURE = 1
        const val CAMERA_GALLERY = 2
        /**
         * Divisor used to take halves of widths when finding centers.
         */
        const val DIMENSION = 2
        const val HORIZONTAL = 0
        /**
         * Smooth-scroll speed. At densityDpi 420 this gives 70/420 ≈ 0.167 ms per pixel.
         */
        const val MILLISECONDS_PER_INCH = 70f
        const val VERTICAL = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.background_layout, container, false)
        animUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        animDown = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down)
        list = arrayListOf<PrepBackground>()
        adapter = AdapterPreparation(requireContext()).apply {
            setItemType(AdapterPreparation.TYPE.BACKGROUND)
        }
        adapter?.setCallBackInstance(this)
        adapter?.setDeleteInstance(this)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        view.bg_recycler_view?.addItemDecoration(EdgeDecorator(requireActivity(), 1))

        view.bg_recycler_view?.layoutManager = layoutManager

        view.bg_recycler_view?.addOnScrollListener(scrollListener)
        // The highlight starts at bgScrollIndex before the adapter is attached. init later
        // overrides it with bgSelectedIndex when that is set.
        adapter?.setPositionSelected((activity as BroadcastPreparation).bgScrollIndex)
        view.bg_recycler_view?.adapter = adapter

        list?.addAll(Singleton.listOfBackgrounds)
        adapter?.setBackgroundList(list)
        adapter?.notifyDataSetChanged()

        view.rl_camera.setOnClickListener(this)
        view.rl_gallery.setOnClickListener(this)
        view.ll_cancel.setOnClickListener(this)
        view.tv_upload.setOnClickListener(this)

        // Widths read before layout are zero. The centering offset and initial scroll therefore
        // wait until the list has a non-zero measured size.
        val rev = view.findViewById<RecyclerViewEmptySupport>(R.id.bg_recycler_view)
        rev.afterMeasured {
            setOffset(rev)
            init(view)
        }

        return view
    }

    // Runs f once, as soon as the view has been measured with a non-zero size.
    private fun <T : View> T.afterMeasured(f: T.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }

    /**
     * For a 1080 px list whose snap child is 600 px wide, the offset is 540 - 300 = 240, which
     * places that child's left edge so it sits centered.
     */
    internal fun setOffset(rev: RecyclerViewEmptySupport) {
        var view: View? = pagerSnap.findSnapView(rev.layoutManager as LinearLayoutManager)
        offset = view?.let {
            ((rev.width / 2) - (view.width / 2))
        }
    }

    fun init(view: View){
        // Posted so the scroll runs after the current layout pass has finished.
        view.bg_recycler_view?.post(Runnable {
            val layoutManager = view.bg_recycler_view?.layoutManager as LinearLayoutManager
            val activity = (activity as BroadcastPreparation)

            activity.bgSelectedIndex?.let { index ->
                offset?.let { layoutManager.scrollToPositionWithOffset(index, it) }
            }

            activity.bgSelectedIndex?.let {
                adapter?.setPositionSelected(it)
            }

        })
    }

    /**
     * tv_upload hides the list and slides up the camera/gallery panel. Camera and gallery restore
     * the list before launching. Cancel only starts the slide-down animation.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when {
            id == R.id.tv_upload -> {
                view?.selection_bg_container?.visibility = View.GONE
                view?.options_header?.visibility = View.GONE
                view?.ll_options_container?.startAnimation(animUp)
                view?.ll_options_container?.visibility = View.VISIBLE
            }
            id == R.id.rl_camera -> {
                view?.selection_bg_container?.visibility = View.VISIBLE
                view?.ll_options_container?.visibility = View.GONE
                openCamera()
            }
            id == R.id.rl_gallery -> {
                view?.selection_bg_container?.visibility = View.VISIBLE
                view?.ll_options_container?.visibility = View.GONE
                openGallery()
            }
            id == R.id.ll_cancel -> {
                // The panel stays visible until animationListener swaps the visibilities, so the
                // slide-down is seen in full.
                animDown?.duration = 300
                animDown?.setAnimationListener(animationListener)
                view?.ll_options_container?.startAnimation(animDown)
            }
        }
    }

    /**
     * Same extras as openGallery except the capture mode and request code.
     */
    private fun openCamera() {
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra("camera", CAMERA_CAPTURE)
        intent.putExtra("crop", "rectangle")
        intent.putExtra("type", "room_bg")
        startActivityForResult(intent, CAMERA_CAPTURE)
    }

    private fun openGallery() {
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra("camera", CAMERA_GALLERY)
        intent.putExtra("crop", "rectangle")
        intent.putExtra("type", "room_bg")
        startActivityForResult(intent, CAMERA_GALLERY)
    }

    private val animationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation?) {}

        override fun onAnimationEnd(p0: Animation?) {
            view?.selection_bg_container?.visibility = View.VISIBLE
            view?.ll_options_container?.visibility = View.GONE
        }

        override fun onAnimationRepeat(p0: Animation?) {}
    }

    /**
     * Appends the uploaded image that ImageUploadManager currently holds. It then makes it both
     * the selected and scrolled position, centers it, and hands it to the activity.
     */
    private fun insertNewImage() {
        val activity = (activity as BroadcastPreparation)
        val temp = ImageUploadManager.getInstance()
        val prep = PrepBackground().apply {
            this.id = temp.roomId
            this.url = temp.roomUrl
            this.deletable = temp.deletable
        }

        list?.let {
            val current = it.size
            // Inserting at index size is an append.
            list?.let { it -> it.add(current, prep) }
        }
        adapter?.setBackgroundList(list)
        adapter?.notifyDataSetChanged()

        // With 4 items before the insert, size becomes 5 and the new item gets index 4.
        activity.bgSelectedIndex = list?.size?.minus(1)
        activity.bgSelectedIndex?.let { adapter?.setPositionSelected(it) }
        Singleton.listOfBackgrounds.clear()
        list?.let { it -> Singleton.listOfBackgrounds.addAll(it) }
        activity.bgScrollIndex = activity.bgSelectedIndex ?: -1
        oldView?.findViewById<RelativeLayout>(R.id.frame_border)?.background = null

        val layoutManager = view?.bg_recycler_view?.layoutManager as LinearLayoutManager
        val snapView: View? = pagerSnap.findSnapView(layoutManager)
        // The offset uses the current snap child's width. With no child, it falls back to half the
        // RecyclerView width.
        val centerOffset = (view?.bg_recycler_view?.width?.div(2) ?: 0) - (snapView?.width?.div(2) ?: 0)
        layoutManager.scrollToPositionWithOffset(activity.bgScrollIndex, centerOffset)

        list?.let {
            val item = it.get(activity.bgScrollIndex)
            item?.let { item -> activity.setEventBackground(item) }
        }

        activity.setSelectedBackground()
    }

    /**
     * Any result other than RESULT_OK, or any other request code, leaves the list and its
     * visibility unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAMERA_CAPTURE, CAMERA_GALLERY -> {
                    insertNewImage()
                    view?.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Acts only when scrolling settles. It stores the child nearest the center as bgScrollIndex
     * and jumps it to the exact centered offset.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val activity = (activity as BroadcastPreparation)

            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {

                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    val view = pagerSnap.findSnapView(layoutManager)
                    val position = if (view != null) layoutManager.getPosition(view) else -1

                    // No child under the center, for example when the list is empty.
                    if (position == -1) {
                        return
                    }
                    Log.d("WAAAAAAAAAAAAH", "" + position)
                    activity.bgScrollIndex = position

                    // For a 1080 px list and a 600 px child, this is 240. Without a snap view it
                    // is null, and 0 is used.
                    val smoothScrollOffset = view?.let {
                        (recyclerView.width / 2) - view.width / 2}
                    layoutManager.scrollToPositionWithOffset(activity.bgScrollIndex, smoothScrollOffset ?: 0)
                    // Only a smooth scroll started by click sets snapping. Ordinary user swipes
                    // never detach the fragment.
                    if (snapping) {
                        snapping = false
                        detach()
                    }
                }
            }

        }
    }

    /**
     * Records the view only, so a later click or insert can clear its border.
     */
    override fun hide(view: View?) {
        oldView = view
    }

    /**
     * Moves the green outline from the previous view to this one. For a valid adapter position, it
     * also selects the item, scrolls it to center, and pushes it to the activity.
     */
    override fun click(view: View?) {
        if (oldView != null)
            oldView?.findViewById<RelativeLayout>(R.id.frame_border)?.background = null
        view?.findViewById<RelativeLayout>(R.id.frame_border)?.background = ContextCompat.getDrawable(requireContext(), R.drawable.square_green_outline)

        val layoutManager = this.view?.bg_recycler_view?.layoutManager as LinearLayoutManager
        val activity = (activity as BroadcastPreparation)

        view?.let {
            val position = layoutManager.getPosition(view)

            if (position != -1) {
                adapter?.setPositionSelected(position)
                activity.bgSelectedIndex = position
                // The arithmetic result is not used. The chain only gates scrollToCenter on the
                // fragment's RecyclerView and its width being present.
                this.view?.bg_recycler_view?.width?.div(2)?.minus(view.width)?.div(2)
                        ?.let { scrollToCenter(layoutManager, this.view?.bg_recycler_view as RecyclerView, position) }

                list?.let {
                    val item = it.get(position)
                    item?.let { item -> activity.setEventBackground(item) }
                }
                activity.setSelectedBackground()
            }
        }
        oldView = view
    }

    /**
     * Guarded by isAdded, because a fragment that is not in a manager cannot be detached through
     * parentFragmentManager.
     */
    fun detach() {
        if (isAdded) {
            val fm = parentFragmentManager
            val ft = fm.beginTransaction()
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down,
                    R.anim.slide_out_down, R.anim.slide_out_up)
            ft.detach(this).commit()
        }
    }

    /**
     * The scroller gets its direction from targetPosition. Its final distance is replaced in
     * onTargetFound.
     */
    private fun scrollToCenter(layoutManager: LinearLayoutManager, recyclerView: RecyclerView, position: Int) {
        val scroller = createSnapScroller(recyclerView, layoutManager)
        scroller?.targetPosition = position
        layoutManager.startSmoothScroll(scroller)
    }

    /**
     * Returns null unless the layout manager can supply scroll vectors, which LinearLayoutManager
     * does.
     */
    private fun createSnapScroller(recyclerView: RecyclerView, layoutManager: RecyclerView.LayoutManager): RecyclerView.SmoothScroller? {
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return null
        }
        return object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float = MILLISECONDS_PER_INCH / (displayMetrics?.densityDpi ?: 0)
            override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
                // Replaces the default edge-aligned target with the distance from the child's
                // center to the container's center.
                val snapDistances = calculateDistanceToFinalSnap(layoutManager, targetView)
                val dx = snapDistances[0]
                // max(abs(dx), 0) equals abs(dx). A dx of 0 yields time 0, so no update is issued,
                // but snapping is still set.
                val time = calculateTimeForDeceleration(max(abs(dx), 0))
                if (time > 0) {
                    action.update(dx, 0, time, mDecelerateInterpolator)
                }
                snapping = true
            }
        }

    }

    /**
     * Only index 0, the horizontal distance, is ever filled. Index 1 stays 0.
     */
    fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            val helper = OrientationHelper.createHorizontalHelper(layoutManager)
            out[0] = distanceToCenter(layoutManager, targetView, helper)
        }

        return out
    }

    // Distance from the center of the target view to the center of the container.
    private fun distanceToCenter(layoutManager: RecyclerView.LayoutManager, targetView: View, helper: OrientationHelper): Int {
        // Example: a decorated start of 300 and a width of 600 give a childCenter of 600. Against
        // a containerCenter of 540, the result is 60, a forward scroll of 60 px.
        val childCenter = (helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView) / DIMENSION))
        val containerCenter: Int
        // With clipToPadding, the center of the padded area is used. Otherwise it is half of the
        // end coordinate.
        if (layoutManager.clipToPadding) {
            containerCenter = (helper.startAfterPadding + helper.totalSpace / DIMENSION)
        } else {
            //noinspection SuspiciousNameCombination
            containerCenter = (helper.end / DIMENSION)
        }

        return childCenter - containerCenter
    }

    /**
     * Removes by position, refreshes the adapter, mirrors the list into the singleton, then lets
     * the activity react to the removed id. The stored selection indices are not adjusted here.
     */
    override fun delete(id: String,pos: Int) {
        list?.removeAt(pos)
        adapter?.setBackgroundList(list)
        adapter?.notifyDataSetChanged()
        Singleton.listOfBackgrounds.clear()
        list?.let { Singleton.listOfBackgrounds.addAll(it) }
        (activity as BroadcastPreparation).reinitList(id)
    }

    /**
     * Passes -1, which no adapter position has, as the selected position.
     */
    fun resetIndexToHideBorder() {
        adapter?.setPositionSelected(-1)
    }

    /**
     * Linear search by url that stops at the first match. It sets both stored indices to that
     * index and pushes that item to the activity without scrolling. If nothing matches, nothing
     * changes.
     */
    fun searchItem(newUrl: String){
        val activity = (activity as BroadcastPreparation)

        if((list?.size ?: 0) > 0){
            for ((index,item) in list!!.withIndex()) {
                if (item.url == newUrl) {
                    activity.bgScrollIndex = index
                    activity.bgSelectedIndex = index
                    oldView?.findViewById<RelativeLayout>(R.id.frame_border)?.background = null
                    adapter?.setPositionSelected(index)
                    activity.setEventBackground(list!!.get(activity.bgScrollIndex))
                    activity.setSelectedBackground()

                    break
                }
            }
        }
    }
}
