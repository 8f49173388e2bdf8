/*
 * Shows the events from Singleton.listOfEvents in a horizontal list, one item centered at a time,
 * and lets the user choose a free or official broadcast for the item in view. Position state lives
 * on the host BroadcastPreparation activity. evScrollIndex is the item in view, evBannerIndex
 * follows it, and evSelectedIndex is the confirmed item. The arrows and the end of a scroll move
 * evScrollIndex, realign the list using offset, and recolor the buttons. A button click commits
 * the choice to the activity and detaches this fragment. isSelected blocks button clicks while the
 * list is being dragged.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.Adapters.Preparation.AdapterPreparation
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.DataManager.Singleton
import air.vjsol.macheV.live.Model.Broadcaster.PrepEvent
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.DialogUtils
import air.vjsol.macheV.live.Utility.EdgeDecorator

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.event_selection_layout.view.*

import java.util.ArrayList

/**
 * The adapter reports back through AdapterPreparation.ViewCallback; hide and click are the two
 * callbacks it can invoke.
 */
class EventSelection : Fragment(), AdapterPreparation.ViewCallback {

    private var adapter: AdapterPreparation? = null
    /**
     * Written only by hide; it is not read anywhere in this class.
     */
    private var oldView: View? = null
    private var currentView: View? = null
    /**
     * The warning dialog currently on screen, kept so a second warning is not stacked on top of
     * it.
     */
    private var dialog: Dialog? = null
    /**
     * Only findSnapView is used, to find the child whose center lies nearest the list's center.
     */
    private var pagerSnap = PagerSnapHelper()
    private var eventList: ArrayList<PrepEvent>? = null
    /**
     * Runs the delayed auto-dismiss of the warning dialog.
     */
    private var dialogHandler = Handler()
    /**
     * Left inset in pixels that centers an item when passed to scrollToPositionWithOffset. It
     * stays null if no child was found while measuring, and every scroll call then skips through
     * its let.
     */
    private var offset: Int? = 0
    /**
     * False from the start of a drag until the list settles; while false, btnListener ignores
     * clicks.
     */
    private var isSelected = false
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.event_selection_layout,container,false)

        val llm = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        eventList = ArrayList()
        adapter = AdapterPreparation(requireContext())
        adapter!!.setItemType(AdapterPreparation.TYPE.EVENT)

        v?.recycler_view?.layoutManager = llm
        v?.recycler_view?.addItemDecoration(EdgeDecorator(requireActivity(), 0))
        v.recycler_view?.addOnScrollListener(scrollListener)
        // Restores the highlighted item from the activity, so a recreated view shows the same
        // position.
        adapter!!.setPositionSelected((activity as BroadcastPreparation).evScrollIndex)
        v.recycler_view?.adapter = adapter
        adapter!!.setCallBackInstance(this)
        // Copies the singleton's elements into a separate list; later changes to the singleton
        // list do not reach the adapter.
        eventList!!.addAll(Singleton.listOfEvents)
        adapter!!.setEventList(eventList)
        adapter!!.notifyDataSetChanged()

        v.free_btn.setOnClickListener(btnListener)
        v.official_btn.setOnClickListener(btnListener)
        v.left_arrow.setOnClickListener(arrowClickListener)
        v.right_arrow.setOnClickListener(arrowClickListener)

        // Center the selected item once the list has its real size
        val rev = v.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view)
        // The offset needs real child widths, so setOffset and init wait until the first layout
        // with a nonzero size.
        rev.afterMeasured {
            setOffset(rev)
            init(v)
        }

        return v
    }

    // -------------------------------------------------------------------------------------------------------
    private val arrowClickListener = View.OnClickListener { v ->
        val act = activity as BroadcastPreparation
        val recyclerView = view?.recycler_view
        val llm = recyclerView?.layoutManager as LinearLayoutManager

        when (v.id) {
            R.id.left_arrow -> {
                // The arrows stop at the ends of the list; the right arrow's limit is the last
                // index, size - 1.
                if (act.evScrollIndex == 0)
                    return@OnClickListener
                act.evScrollIndex = act.evScrollIndex - 1
                offset?.let { llm.scrollToPositionWithOffset(act.evScrollIndex, it) }
            }
            R.id.right_arrow -> {
                // If eventList is null, the let yields null, the check is not true, and the index
                // still advances.
                if (eventList?.let { act.evScrollIndex >= it.size - 1 } == true)
                    return@OnClickListener
                act.evScrollIndex = act.evScrollIndex + 1
                offset?.let { llm.scrollToPositionWithOffset(act.evScrollIndex, it) }
            }
        }
        // The banner index follows the item in view, not the confirmed one.
        act.evBannerIndex = act.evScrollIndex
        arrowIndicator()
        // Resets both buttons to gray with no border; the next line recolors them for the new
        // item.
        setDefaults(act)
        buttonTextColorChange(eventList?.get(act.evScrollIndex)?.canDoOfficial == true)
        // The green border appears only when the item in view is the one already confirmed.
        if (act.evScrollIndex == act.evSelectedIndex) {
            buttonBorderChange(act.evScrollIndex)
        }
        isSelected = true
    }

    // -------------------------------------------------------------------------------------------------------
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val act = activity as BroadcastPreparation
            val llm = recyclerView.layoutManager as LinearLayoutManager
            // A new drag clears the button styles and blocks clicks until the list settles again.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                setDefaults(act)
                isSelected = false
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val snapView = pagerSnap.findSnapView(llm)
                // Stays -1 when no child is found near the center, and the method returns without
                // changing any state.
                var position = -1
                snapView?.let {
                    position = llm.getPosition(it)
                }
                if (position == -1) return
                act.evScrollIndex = position
                act.evBannerIndex = position
                adapter?.setPositionSelected(position)
                // Restores the border only when the list settles back on the confirmed item.
                if (act.evSelectedIndex == position) {
                    act.evSelectedIndex = position
                    buttonBorderChange(position)
                }
                buttonTextColorChange(eventList?.get(position)?.canDoOfficial == true)
                // Realigns the settled item to the exact center, since a fling can stop
                // off-center.
                offset?.let { llm.scrollToPositionWithOffset(act.evScrollIndex, it) }
                isSelected = true
                arrowIndicator()
            }
        }

    }

    // -------------------------------------------------------------------------------------------------------
    private inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
        // A global layout listener fires on every layout pass. It removes itself only once the
        // view has a nonzero width and height, so f runs exactly once.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }

    // ---------------------------------------------------------------------------
    internal fun setOffset(rev: RecyclerViewEmptySupport) {
        val llm = rev.layoutManager as LinearLayoutManager
        val centerView = pagerSnap.findSnapView(llm)
        // Left gap for centering a child, for example (1080 / 2) - (800 / 2) = 140. Every item is
        // assumed to have the width of the child measured here.
        offset = centerView?.let { (rev.width / 2) - (it.width / 2) }
    }

    // ---------------------------------------------------------------------------
    fun arrowIndicator() {
        val act = activity as BroadcastPreparation
        val rightArrow = view?.findViewById<ImageView>(R.id.right_arrow)
        val leftArrow = view?.findViewById<ImageView>(R.id.left_arrow)
        // A single event hides both arrows. Otherwise, index 0 hides the left arrow and the last
        // index hides the right one.
        if (eventList?.size==1){
            leftArrow?.visibility = View.INVISIBLE
            rightArrow?.visibility = View.INVISIBLE
        } else {
            when(act.evScrollIndex) {
                0 -> {
                    leftArrow?.visibility = View.INVISIBLE
                    rightArrow?.visibility = View.VISIBLE
                }
                // Compares against size - 1; a null eventList gives null here, which never
                // matches.
                eventList?.size?.minus(1) -> {
                    leftArrow?.visibility = View.VISIBLE
                    rightArrow?.visibility = View.INVISIBLE
                }
                else -> {
                    leftArrow?.visibility = View.VISIBLE
                    rightArrow?.visibility = View.VISIBLE
                }
            }
        }


    }

    // ---------------------------------------------------------------------------
    fun init(view: View) {
        // Posting defers the scroll until after the current layout pass, so
        // scrollToPositionWithOffset acts on a laid-out list.
        view.recycler_view?.post {
            val act = activity as BroadcastPreparation
            val recyclerView = view.recycler_view
            val llm = recyclerView.layoutManager as LinearLayoutManager
            offset?.let { llm.scrollToPositionWithOffset(act.evScrollIndex, it) }
            buttonTextColorChange(eventList?.get(act.evScrollIndex)?.canDoOfficial == true)
            // The border is restored only when the item in view is both the confirmed item and the
            // banner item.
            if (act.evScrollIndex == act.evSelectedIndex && act.evScrollIndex == act.evBannerIndex) {
                buttonBorderChange(act.evScrollIndex)
            }
            isSelected = true
            arrowIndicator()
        }
    }

    // -------------------------------------------------------------------------------------------------------
    private fun buttonBorderChange(chosenIndex: Int) {
        val act = activity as BroadcastPreparation
        // The official border is shown only if the item at chosenIndex allows official and the
        // activity's mIsOfficial is set. Otherwise, including when eventList is null, the free
        // border is shown.
        val canDoOfficial = eventList?.let{
            eventList?.get(chosenIndex)?.canDoOfficial == true && act.mIsOfficial
        } ?: run {
            false
        }
        if (canDoOfficial) {
            view?.official_border?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.square_green_outline)
            view?.free_border?.background = null
            // Wording code 1 means official and 2 means free. The event passed is read from
            // evScrollIndex, not chosenIndex.
            act.setEventWording(1, eventList?.get(act.evScrollIndex)) // official
        } else {
            view?.free_border?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.square_green_outline)
            view?.official_border?.background = null
            act.setEventWording(2, eventList?.get(act.evScrollIndex)) // free
        }
    }

    // -------------------------------------------------------------------------------------------------------
    private fun buttonTextColorChange(hasOfficial: Boolean) {
        // The free button is always shown as available (blue). Only the official button depends on
        // hasOfficial.
        view?.free_btn?.background = activity?.getDrawable(R.drawable.round_blue_outline)
         view?.free_btn?.setTextColor(
                 ContextCompat.getColor(context as BroadcastPreparation, R.color.mv00a0c8))
        if (hasOfficial) {
            view?.official_btn?.background = activity?.getDrawable(R.drawable.round_blue_outline)
            view?.official_btn?.setTextColor(
                                ContextCompat.getColor(context as BroadcastPreparation, R.color.mv00a0c8))
                    } else {
                        view?.official_btn?.background = activity?.getDrawable(R.drawable.round_gray_outline)
                        view?.official_btn?.setTextColor(
                                ContextCompat.getColor(context as BroadcastPreparation, R.color.gray))
                    }
    }

    // -------------------------------------------------------------------------------------------------------
    fun setDefaults(activity: BroadcastPreparation) {
        // Gray buttons with no borders: the neutral look used while moving between items.
        view?.free_btn?.background = activity.getDrawable(R.drawable.round_gray_outline)
        view?.free_btn?.setTextColor(
                ContextCompat.getColor(context as BroadcastPreparation, R.color.gray))
        view?.official_btn?.background = activity.getDrawable(R.drawable.round_gray_outline)
        view?.official_btn?.setTextColor(
                ContextCompat.getColor(context as BroadcastPreparation, R.color.gray))
        view?.official_border?.background = null
        view?.free_border?.background = null
    }

    // ---------------------------------------------------------------------------
    private fun showWarningDialog(message: String) {
        // A new dialog is created only if none exists or the previous one is no longer showing.
        if (dialog == null || !dialog!!.isShowing) {
            dialog = DialogUtils().infoMessageModal(activity as Context?, message)
            dialog?.setCanceledOnTouchOutside(true)
            // Dismissing by hand also clears this handler's pending messages, so the timed dismiss
            // does not fire later.
            dialog?.setOnDismissListener { di ->
                dialogHandler.removeMessages(0)
                di.dismiss()
            }
            dialog?.show()
            // Closes the warning automatically after 3000 ms.
            dialogHandler.postDelayed({ dialog?.dismiss() }, 3000)
        }
    }

    // ---------------------------------------------------------------------------
    private val btnListener = View.OnClickListener { v ->
        val act = activity as BroadcastPreparation
        // Clicks are ignored before the first layout and while a scroll is unsettled.
        if (view?.isLaidOut == false)
            return@OnClickListener
        if (!isSelected) return@OnClickListener
        if (v != null)
            // Official is refused, with a warning, for an event whose canDoOfficial is false. A
            // null canDoOfficial does not equal false, so that click passes.
            if (v.id == R.id.official_btn && eventList?.get(act.evScrollIndex)?.canDoOfficial == false) {
                showWarningDialog(act.getString(R.string.warning_setting_not_available))
                return@OnClickListener
            }
        // The clicked button alone decides the mode: official_btn sets official, and any other
        // button sets free.
        act.mIsOfficial = v.id == R.id.official_btn
        buttonBorderChange(act.evScrollIndex)
        adapter?.setPositionSelected((act.evScrollIndex))
        // Confirms the item in view as the selected one, so later borders and highlights follow
        // it.
        act.evSelectedIndex = act.evScrollIndex
        if (act.mIsOfficial) {
            act.setEventWording(1, eventList?.get(act.evScrollIndex)) // official
        } else {
            act.setEventWording(2, eventList?.get(act.evScrollIndex)) // free
        }
        // Hands the chosen event to the activity before this fragment is detached.
        act.setSelectedEvent(eventList?.get(act.evScrollIndex))
        val fm = act.supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up,R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up)
        // The animations are set first so they apply to this detach.
        fragmentTransaction.detach(this).commit()
    }

    /**
     * Only stores the view the adapter reports.
     */
    override fun hide(v: View?) {
        oldView = v
    }

    override fun click(v: View?) {

    }
}
