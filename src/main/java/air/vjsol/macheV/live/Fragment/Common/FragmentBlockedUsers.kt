/*
 * Shows the host activity's block list in a sliding bottom panel and lets the user unblock an
 * entry through a confirmation dialog. onCreateView builds the panel and restores its state from
 * the shared companion field lastState. It then binds an adapter whose item clicks arrive at
 * itemClicked, and onResume fills that adapter from whichever of three host activity types is
 * attached. An unblock goes to the host activity first, then to the adapter, then to
 * closeBlockedUsers, which fades the backdrop and detaches the fragment 250 ms later. Panel state
 * changes keep lastState and the status bar color in step, and collapsing the panel closes the
 * fragment.
 */
package air.vjsol.macheV.live.Fragment.Common

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.BlockedListAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.squareup.picasso.Picasso
import com.vjsol.macheV.live.android.R as AndroidR

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Objects

class FragmentBlockedUsers : Fragment(), BlockedListAdapter.BlockListCallbacks, SlidingUpPanelLayout.PanelSlideListener {
    lateinit var adapter: BlockedListAdapter
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val blockUsers = inflater.inflate(R.layout.fragment_blocked_users, container, false)

        /*<-----------Click Listeners Start------------->*/
        blockUsers.findViewById<View>(AndroidR.id.blank_area).setOnClickListener { closeBlockedUsers() }
        blockUsers.findViewById<ImageButton>(AndroidR.id.slide_down).setOnClickListener { closeBlockedUsers() }
        /*<-----------Click Listeners End------------->*/

        /*<-----------Adding Swipe Up Listener Start------------->*/
        blockUsers.findViewById<SlidingUpPanelLayout>(AndroidR.id.sliding_layout).setScrollableView(blockUsers.findViewById<RecyclerViewEmptySupport>(AndroidR.id.block_list_recycler))
        // The anchor point is a fraction of the panel's height, so landscape stops higher (0.85)
        // than portrait (0.7).
        blockUsers.findViewById<SlidingUpPanelLayout>(AndroidR.id.sliding_layout).anchorPoint = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 0.85f else 0.7f
        blockUsers.findViewById<SlidingUpPanelLayout>(AndroidR.id.sliding_layout).addPanelSlideListener(this)
        // DRAGGING is not a resting state, so it is restored as ANCHORED, as is null on a first
        // open or after closeBlockedUsers cleared it.
        blockUsers.findViewById<SlidingUpPanelLayout>(AndroidR.id.sliding_layout).panelState = if (lastState == null || lastState == PanelState.DRAGGING) PanelState.ANCHORED else lastState
        /*<-----------Adding Swipe Up Listener End------------->*/

        /*<-----------Setting Adapter Start--------------->*/
        adapter = BlockedListAdapter(this)
        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        blockUsers.findViewById<RecyclerViewEmptySupport>(AndroidR.id.block_list_recycler).layoutManager = mLayoutManager
        blockUsers.findViewById<RecyclerViewEmptySupport>(AndroidR.id.block_list_recycler).setEmptyView(blockUsers.findViewById<RelativeLayout>(AndroidR.id.empty_blocklist_layout))
        blockUsers.findViewById<RecyclerViewEmptySupport>(AndroidR.id.block_list_recycler).adapter = adapter
        /*<-----------Setting Adapter End--------------->*/

        /*<------------Starting Animations Start------------->*/
        blockUsers.findViewById<View>(AndroidR.id.blank_area).animate().alpha(1.0f).setStartDelay(400).duration = 750
        // The status bar only turns white when the restored state is EXPANDED; any other restored
        // state gets the transparent bar.
        changeStatusBarColor(lastState == PanelState.EXPANDED)
        /*<------------Starting Animations End------------->*/

        /*<------------Saving Variables Start------------->*/
        lastState = blockUsers.findViewById<SlidingUpPanelLayout>(AndroidR.id.sliding_layout)?.panelState
        /*<------------Saving Variables End------------->*/
        return blockUsers
    }

    override fun onResume() {
        super.onResume()
        // The list is re-read on every resume. A host that is none of the three listed types
        // leaves the adapter's list untouched.
        if (activity is ViewerActivity2)
            adapter.setList((activity as ViewerActivity2).blockList)
        else if (activity is BroadcastActivity2)
            adapter.setList((activity as BroadcastActivity2).getBlockList())
        else if (activity is BroadcastPreparation)
            adapter.setList((activity as BroadcastPreparation).blocklist)
        // For example, zero items makes no_result VISIBLE, while one or more hides it.
        view?.findViewById<TextView>(AndroidR.id.no_result)?.let { it.visibility = if (adapter.itemCount < 1) View.VISIBLE else View.GONE }
    }

    override fun itemClicked(model: BlockListModel) = showUnblockDialog(model)
    fun closeBlockedUsers() {
        // The fade lasts 300 ms but the detach below runs after 250 ms, so the detach starts
        // before the fade has finished.
        view?.findViewById<View>(AndroidR.id.blank_area)?.animate()?.setStartDelay(0)?.alpha(0.0f)?.duration = 300
        Handler().postDelayed({
            // This can run more than once for a single close, from onPause, from a COLLAPSED state
            // or from an unblock. The isAdded check keeps a second run from detaching an already
            // detached fragment.
            if (isAdded) {
                val transaction = parentFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up)
                // commitAllowingStateLoss lets this run after the activity has saved its state
                // (for example when called from onPause) without throwing IllegalStateException.
                transaction.detach(this@FragmentBlockedUsers).commitAllowingStateLoss()
            }
            // This is cleared whether or not the detach ran, so the next open starts ANCHORED.
            lastState = null
        }, 250)
    }

    private fun showUnblockDialog(model: BlockListModel) {
        // Without a context requireContext below would throw, so the dialog is skipped.
        context ?: return
        val dialog = Dialog(requireContext(), R.style.custom_dialog_full)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Utility.hideSystemUI(Objects.requireNonNull(dialog.window!!))
        val v = LayoutInflater.from(activity).inflate(R.layout.layout_unblock_pop_up, dialog.findViewById<RelativeLayout>(AndroidR.id.parentView), false)
        Picasso.get().load(model.mmImgUrl).fit().centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture).into(v.findViewById<CircleImageView>(AndroidR.id.civ_blocked_image))
        val userName = v.findViewById<TextView>(AndroidR.id.tv_user_name)
        userName.text = model.mmName


        v.findViewById<LinearLayout>(AndroidR.id.ll_container).setOnClickListener { dialog.dismiss() }
        v.findViewById<TextView>(AndroidR.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        // The host activity is told first, then the adapter drops the row locally, then the panel
        // closes and the dialog goes away.
        v.findViewById<TextView>(AndroidR.id.tv_unblock).setOnClickListener {
            // unblock user.
            when (activity) {
                is ViewerActivity2 -> (activity as ViewerActivity2).unblockUser(model.maleMemberId)
                is BroadcastActivity2 -> (activity as BroadcastActivity2).unblockUser(model.maleMemberId)
                is BroadcastPreparation -> (activity as BroadcastPreparation).unblockUser(model.maleMemberId)
            }
            adapter.unblockUser(model.maleMemberId)
            closeBlockedUsers()
            dialog.dismiss()
            // The confirmation text puts the user's name on its own line between two fixed
            // Japanese phrases.
            val toUnblock = "ブロックリストから" +
                    "\n" +
                    model.mmName +
                    "を" +
                    "\n" +
                    "削除しました"

            // BroadcastPreparation shows the message as a warning dialog, while the two live
            // activities use their notification.
            if (activity is BroadcastActivity2)
                (activity as BroadcastActivity2).showNotification(toUnblock)
            else if (activity is ViewerActivity2)
                (activity as ViewerActivity2).showNotification(toUnblock)
            else if (activity is BroadcastPreparation)
                (activity as BroadcastPreparation).showWarningDialog(toUnblock)

        }
        dialog.setContentView(v)
        // Showing a dialog on a finishing or detached activity would fail, so it is only shown on
        // a live one.
        if (activity != null && !activity!!.isFinishing) {
            dialog.show()
        }
    }

    override fun onPanelSlide(panel: View?, slideOffset: Float) {}
    /**
     * Every new state is stored so the next open can restore it. COLLAPSED closes the fragment,
     * and any other state recolors the status bar.
     */
    override fun onPanelStateChanged(panel: View?, previousState: PanelState?, newState: PanelState?) {
        lastState = newState
        when (newState) {
            PanelState.COLLAPSED -> closeBlockedUsers()
            else -> changeStatusBarColor(newState == PanelState.EXPANDED)
        }
    }

    /**
     * When true, the bar turns white with dark icons on API 23 and up. When false, it turns
     * transparent and the light flag is cleared.
     */
    private fun changeStatusBarColor(change: Boolean) {
        if (change) {
            activity?.window?.statusBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= 23) {
                activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            activity?.window?.statusBarColor = Color.TRANSPARENT
            val flags = activity?.window?.decorView?.systemUiVisibility
            // The flag is cleared only when it is the sole flag set. The xor of two equal values
            // is 0, so every system UI flag is reset. If other flags are also present, nothing
            // changes.
            if (Build.VERSION.SDK_INT >= 23 && flags == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                activity?.window?.decorView?.systemUiVisibility = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * Leaving the screen restores the transparent bar and starts closing the panel, so the sheet
     * does not survive a pause.
     */
    override fun onPause() {
        super.onPause()
        changeStatusBarColor(false)
        closeBlockedUsers()
    }

    companion object {
        /**
         * This is kept in the companion object, so it outlives each fragment instance and is
         * shared by all of them in the process.
         */
        private var lastState: PanelState? = null
    }
}
