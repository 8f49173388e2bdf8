/*
 * Shows one event's downloadable photos with a name, a count, a select-all toggle and a purchase
 * button. It also hosts pop-ups in pop_up_layout_container. Adapter callbacks keep the select-all
 * icon and the purchase button in step with the current selection. Purchasing opens
 * DownloadConfirmationFragment for logged-in users; tapping a photo either re-downloads it or
 * opens a gallery at that position. isConfimationOpen lets onResume reopen the confirmation.
 * childFragmentClosed clears that flag and reruns onResume to refresh the screen.
 */
package air.vjsol.macheV.live.Fragment.Menu.TalentProfile

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.DownloadImageAdapter
import air.vjsol.macheV.live.Fragment.Viewer.DownloadListGalleryFragment
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_download_list.view.*

class DownloadListFragment : Fragment(), DownloadImageAdapter.DownloadImageCallback {
    private var adapter: DownloadImageAdapter? = null
    // True from when a confirmation is committed until childFragmentClosed.
    private var isConfimationOpen: Boolean = false
    // Mirrors the select-all icon; changeSelectAllIcon writes it every time the icon changes.
    private var selected: Boolean = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_download_list, container, false)
        adapter = DownloadImageAdapter(false, this)
        val selectAll = view.select_all
        selectAll.setOnClickListener {
            // Each tap requests the opposite of the icon's current state.
            toggle(!selected)
        }
        val closeDownloadsList = view.ib_close
        closeDownloadsList.setOnClickListener {
            closeDownloadsList()
        }
        val purchaseButton = view.purchase_button
        purchaseButton.setOnClickListener {
            showDownloadConfirmationScreen()
        }
        initRecycler(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        if (activity is TalentProfileActivity2) {
            setData((activity as TalentProfileActivity2).getDownloadItems())
            // The confirmation is reopened only if the container already holds one and the flag is
            // still set. replace then swaps in a fresh instance.
            if ((childFragmentManager.findFragmentById(R.id.pop_up_layout_container) is DownloadConfirmationFragment) && isConfimationOpen) {
                showDownloadConfirmationScreen()
            }
        }
    }

    private fun initRecycler(view: View) {
        val galleryRecycler = view.images_recycler
        galleryRecycler.adapter = adapter
    }

    private fun setData(eventsDownload: ProfileFragmentModel.EventsDownload) {
        adapter?.setList(eventsDownload.photos)
        view?.event_name?.text = eventsDownload.eventName
        view?.counter?.text = eventsDownload.photoCount
        // Icon and button are recomputed from the reloaded adapter state; a null adapter counts as
        // nothing selected.
        changeSelectAllIcon(adapter?.checkIfAllSelected() ?: false)
        changePurchaseButton(adapter?.hasSelected() ?: false)
    }

    private fun toggle(isSelected: Boolean) {
        adapter?.selectAll(isSelected)
        // The state is read back from the adapter rather than trusted from the request. Because
        // the button follows this value, deselecting all disables it.
        selected = adapter?.checkIfAllSelected() ?: false
        changeSelectAllIcon(selected)
        changePurchaseButton(selected)
    }

    private fun changeSelectAllIcon(isSelected: Boolean) {
        selected = isSelected
        if (isSelected) {
            view?.select_all?.setImageResource(R.drawable.checked_select_all)
        } else {
            view?.select_all?.setImageResource(R.drawable.circle_select_all)
        }
    }

    private fun changePurchaseButton(isEnable: Boolean) {
        if (isEnable) {
            // Enabled means a blue_green tint with white text. Disabled means no tint with gray
            // text. The view's enabled flag follows the same input.
            view?.purchase_button?.backgroundTintList = context?.let { ContextCompat.getColorStateList(it, R.color.blue_green) }
            context?.let { ContextCompat.getColor(it, R.color.white) }?.let { view?.purchase_button?.setTextColor(it) }
        } else {
            view?.purchase_button?.backgroundTintList = null
            context?.let { ContextCompat.getColor(it, R.color.gray) }?.let { view?.purchase_button?.setTextColor(it) }
        }
        view?.purchase_button?.isEnabled = isEnable
    }

    private fun closeDownloadsList() {
        if (isAdded) {
            // The removal is committed 300 ms later with state loss allowed, while galleryClosed
            // runs at once.
            val fragmentManager = parentFragmentManager.beginTransaction()
            Handler().postDelayed({
                fragmentManager.remove(this).commitAllowingStateLoss()
            }, 300L)
            if (activity is TalentProfileActivity2) {
                (activity as TalentProfileActivity2).galleryClosed()
            }
        }
    }

    override fun itemSelected(isSelected: Boolean) {
        // A new selection checks the icon only when every item is selected. A deselection clears
        // the icon outright. The button depends only on whether anything is selected.
        if (isSelected) {
            changeSelectAllIcon(adapter?.checkIfAllSelected() ?: false)
        } else {
            changeSelectAllIcon(isSelected)
        }
        changePurchaseButton(adapter?.hasSelected() ?: false)
    }

    override fun itemClicked(position: Int, isBuy: Boolean) {
        // isBuy sends the position to the activity's redownloadItem; any other click opens the
        // gallery.
        if (isBuy) {
            if (activity is TalentProfileActivity2) {
                (activity as TalentProfileActivity2).redownloadItem(position)
            }
        } else
            showDowloadListGallery(position)
    }

    private fun showDownloadConfirmationScreen() {
        val pref = MainApplication.preferencesManager
        if (pref.isUserLoggedIn) {
            val fragmentManager = DownloadConfirmationFragment()
            val transaction = childFragmentManager.beginTransaction()
            // replace swaps out whatever gallery or confirmation currently occupies the container.
            transaction.replace(R.id.pop_up_layout_container, fragmentManager).commitAllowingStateLoss()
            isConfimationOpen = true
        } else {
            // Logged-out users get a dialog only when hosted by TalentProfileActivity2; otherwise
            // nothing happens.
            if (activity is TalentProfileActivity2)
                (activity as TalentProfileActivity2).showDialogActionLoginRequired(getString(R.string.txt_download_login_required))
        }
    }

    private fun showDowloadListGallery(position: Int) {
        val fragmentManager = DownloadListGalleryFragment()
        val transaction = childFragmentManager.beginTransaction()
        val bundle = Bundle()
        // The gallery reads its start index from the "position" argument.
        bundle.putInt("position", position)
        fragmentManager.arguments = bundle
        transaction.replace(R.id.pop_up_layout_container, fragmentManager).commitAllowingStateLoss()
    }

    fun childFragmentClosed() {
        // Clearing the flag first stops the direct onResume call from reopening the confirmation;
        // the call reloads the data, icon and button.
        isConfimationOpen = false
        onResume()
    }
}
