/*
 * Shows a slide-up panel listing the users supplied by BroadcastActivity2. The panel has a counter
 * and an empty-state message, and the fragment detaches itself when the panel collapses, when the
 * blank area or slide-down button is tapped, or when it pauses. onResume registers this fragment
 * as the activity's listener and pulls the current list, and the activity then pushes updates
 * through setUserList and setUserCount. The panel state is kept in a companion field so that a
 * recreated view reopens in the same state. Most state changes also switch the status bar between
 * white with dark icons (EXPANDED) and transparent.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Adapters.Viewer.BlockedListAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.R

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.util.ArrayList

/**
 * Acts as the panel's slide listener, the activity's user-list listener and the adapter's item
 * callback at once.
 */
class FragmentUserList : Fragment(), SlidingUpPanelLayout.PanelSlideListener, BroadcastActivity2.FragmentUserListListener,
    BlockedListAdapter.BlockListCallbacks {

    /**
     * Created in onCreateView. setUsers, setUserCount and removeUser use it, and they are reached
     * only after onResume, so it is already set by then.
     */
    private lateinit var adapter: BlockedListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_user_list, container, false)

        // A tap on the dimmed area outside the panel dismisses the list the same way as the
        // slide-down button.
        rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.blank_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                closeUserList()
            }
        })

        rootView.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.slide_down).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                closeUserList()
            }
        })

        (rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.sliding_layout) as SlidingUpPanelLayout).setScrollableView(
            rootView.findViewById<View>(
                com.vjsol.macheV.live.android.R.id.user_list_recycler
            ) as RecyclerViewEmptySupport
        )
        (rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.sliding_layout) as SlidingUpPanelLayout).setAnchorPoint(if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) 0.7f else 0.85f)
        (rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.sliding_layout) as SlidingUpPanelLayout).addPanelSlideListener(this)
        (rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.sliding_layout) as SlidingUpPanelLayout).setPanelState(if (lastState == null || lastState == SlidingUpPanelLayout.PanelState.DRAGGING) SlidingUpPanelLayout.PanelState.ANCHORED else lastState)

        // The adapter gets this fragment as its BlockListCallbacks, so row taps come back to
        // itemClicked.
        adapter = BlockedListAdapter(this)
        val layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
        rootView.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.user_list_recycler).layoutManager = layoutManager
        rootView.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.user_list_recycler).adapter = adapter

        // Fades the backdrop in after 400 ms over 750 ms. closeUserList fades it back out with no
        // delay.
        rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.blank_area).animate()
            .alpha(1f)
            .setStartDelay(400)
            .setDuration(750)

        // On a first open lastState is null and the panel is set to ANCHORED, so the status bar
        // starts transparent. It turns white only when reopening into a stored EXPANDED state.
        changeStatusBarColor(if (lastState == SlidingUpPanelLayout.PanelState.EXPANDED) true else false)

        // Reads back the state just applied: ANCHORED when the stored value was null or DRAGGING,
        // otherwise the stored value. lastState then matches this panel before any slide callback
        // arrives.
        lastState = (rootView.findViewById<View>(com.vjsol.macheV.live.android.R.id.sliding_layout) as SlidingUpPanelLayout?)?.getPanelState()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        (activity as BroadcastActivity2).setUserListListener(this)
        // Pulling the list here, after registering, means the view shows the activity's current
        // users each time the fragment resumes, not only on the first open.
        setUsers((activity as BroadcastActivity2).getUserList())
    }

    private fun setUsers(list: ArrayList<BlockListModel>) {
        // The counter and empty message are computed from adapter.itemCount, not list.size, so
        // they show what the adapter holds after setList. For an empty list the counter reads "0"
        // and no_result becomes visible.
        adapter.setList(list, true)
        val counter = adapter.itemCount
        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.user_counter)?.text = counter.toString()
        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.no_result)?.visibility = if (adapter.itemCount < 1) View.VISIBLE else View.GONE
    }

    private fun closeUserList() {
        // The backdrop fades over 300 ms while the detach runs after 250 ms, so the fragment
        // leaves before the fade fully ends.
        view?.findViewById<View>(com.vjsol.macheV.live.android.R.id.blank_area)?.animate()?.setStartDelay(0)?.alpha(0f)?.setDuration(300)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The isAdded check skips the transaction when the fragment is no longer in a
                // fragment manager, for example when a second close runs after the first has
                // detached it.
                if (isAdded()) {
                    val ft = parentFragmentManager.beginTransaction()
                    ft.setCustomAnimations(
                        R.anim.slide_in_up,
                        R.anim.slide_in_down,
                        R.anim.slide_out_down,
                        R.anim.slide_out_up
                    )
                    // commitAllowingStateLoss lets the detach go through even after the host has
                    // saved its state, which can happen because onPause also calls this method.
                    ft.detach(this@FragmentUserList).commitAllowingStateLoss()
                }
                // Cleared whether or not the detach ran, so the next open starts ANCHORED again.
                lastState = null
            }
        }, 250)
    }

    override fun onPanelStateChanged(
        panel: View?,
        previousState: SlidingUpPanelLayout.PanelState?,
        newState: SlidingUpPanelLayout.PanelState?
    ) {
        // Every reported state is stored, so a view recreated mid-session reopens where the user
        // left the panel.
        lastState = newState
        if (newState != null) {
            when (newState) {
                SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                    // Collapsing returns before the status-bar update. onPause resets the bar to
                    // transparent when the fragment goes away.
                    closeUserList()
                    return
                }
                else -> {}
            }
        }
        // Only EXPANDED gives the white bar. ANCHORED, DRAGGING and the other states give a
        // transparent one.
        changeStatusBarColor(if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) true else false)
    }

    override fun onPanelSlide(panel: View?, slideOffset: Float) {}

    private fun changeStatusBarColor(whiteColor: Boolean) {
        if (whiteColor) {
            activity?.window?.statusBarColor = Color.parseColor("#FFFFFF")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Assigning the flag replaces every other systemUiVisibility flag with
                // LIGHT_STATUS_BAR alone, which gives dark icons on the white bar from API 23.
                activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            }
        } else {
            activity?.window?.statusBarColor = Color.TRANSPARENT
            val flags: Int? = activity?.window?.decorView?.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The flag is cleared only when it is the sole flag set. Then the xor yields 0,
                // while any other combination is left unchanged.
                if (flags == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    activity?.window?.decorView?.systemUiVisibility = flags!! xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen always restores the transparent bar and dismisses the list.
        changeStatusBarColor(false)
        closeUserList()
    }

    override fun setUserCount(count: Int) {
        val counter = adapter.itemCount
        // total_counter shows the count passed by the activity, while user_counter shows the
        // adapter's rows. For example, count 120 with 30 rows shows 120 and 30.
        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.total_counter)?.text = count.toString()
        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.user_counter)?.text = counter.toString()
    }

    override fun setUserList(userList: ArrayList<BlockListModel>) {
        setUsers(userList)
    }

    override fun removeUser(id: String) {
        adapter.removeChats()
    }

    /**
     * Forwards the member's id, image URL and name to the activity's block dialog, but only when
     * hosted by BroadcastActivity2.
     */
    override fun itemClicked(model: BlockListModel) {
        if (activity is BroadcastActivity2) {
            (activity as BroadcastActivity2).showDialogBlockUser(model.maleMemberId, model.mmImgUrl, model.mmName)
        }
    }

    companion object {
        /**
         * Being in the companion, this value is shared by every instance, so it survives both view
         * recreation and new fragment instances until closeUserList clears it.
         */
        private var lastState: SlidingUpPanelLayout.PanelState? = null
    }
}
