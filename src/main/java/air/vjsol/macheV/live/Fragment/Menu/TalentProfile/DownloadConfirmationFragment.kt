/*
 * Shows a confirmation grid of the photos taken from the hosting TalentProfileActivity2's download
 * items, and checks the user's points before buying them. On each resume it reloads the list and
 * registers for preference changes, so a points change rebinds every row. The purchase button
 * charges 1000 points per list entry after the header. If points remain it asks the activity to
 * purchase and closes; otherwise it shows the shortfall. Closing removes the fragment after a
 * delay and notifies either the parent DownloadListFragment or the activity.
 */
package air.vjsol.macheV.live.Fragment.Menu.TalentProfile

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.DownloadImageAdapter
import air.vjsol.macheV.live.DataManager.PreferencesManager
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_download_confirmation.view.*

import kotlin.math.abs

class DownloadConfirmationFragment : Fragment(), DownloadImageAdapter.DownloadImageCallback, PreferencesManager.PreferencesCallback {
    private var adapter: DownloadImageAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_download_confirmation, container, false)
        adapter = DownloadImageAdapter(false, this, true)
        val closeConfirmationScreen = view.ib_close
        closeConfirmationScreen.setOnClickListener {
            closeDownloadsList()
        }
        val purchaseButton = view.purchase_button
        purchaseButton.setOnClickListener {
            if (activity is TalentProfileActivity2) {
                val pref = MainApplication.preferencesManager
                // Example: 4 entries and 2500 points give 2500 - 3 * 1000 = -500, so the purchase
                // is refused; a null adapter costs 0.
                val pointRemain = pref.pointRemain - (adapter?.let { (it.itemCount - 1) * 1000 } ?: 0) // -1 as header already exists on the list items
                if(pointRemain >= 0){
                    (activity as TalentProfileActivity2).purchaseItems()
                    closeDownloadsList()
                } else{
                    // abs turns the negative balance into the missing amount, so -500 shows 500;
                    // with no context, no dialog appears.
                    context?.getString(R.string.txt_download_lacking_points, abs(pointRemain).toString())?.let { errorMessage ->
                        (activity as TalentProfileActivity2).showDialogPointsLacking(errorMessage)
                    }
                }
            }
        }
        initRecycler(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        if (activity is TalentProfileActivity2) {
            setData((activity as TalentProfileActivity2).getDownloadItems())
            // Registration happens on every resume, only while hosted by TalentProfileActivity2.
            MainApplication.preferencesManager.addPreferenceManagerCallback(this)
        }
    }

    private fun initRecycler(view: View) {
        // Three columns per row.
        val layoutManager = GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A null adapter yields a null view type, which falls to span 1.
            override fun getSpanSize(position: Int): Int {
                // view type 2 takes the whole row
                return when (adapter?.getItemViewType(position)) {
                    2 -> 3
                    else -> 1
                }
            }
        }
        view.images_recycler.layoutManager = layoutManager
        view.images_recycler.adapter = adapter
    }

    private fun setData(eventsDownload: ProfileFragmentModel.EventsDownload) {
        adapter?.setList(eventsDownload.photos)
    }

    private fun closeDownloadsList() {
        // The refresh flag is set even when the fragment is no longer added.
        TalentProfileActivity2.shouldRefresh = true
        if (isAdded) {
            // The transaction is begun now but committed 300 ms later on the Handler's looper.
            // commitAllowingStateLoss keeps a commit after state saving from throwing. The parent
            // or activity is notified immediately, before the removal happens.
            val fragmentManager = parentFragmentManager.beginTransaction()
            Handler().postDelayed({
                fragmentManager.remove(this).commitAllowingStateLoss()
            }, 300L)
            // The parent fragment takes priority, so when nested in the list it gets
            // childFragmentClosed, and galleryClosed on the activity is not called.
            if (parentFragment is DownloadListFragment) {
                (parentFragment as DownloadListFragment).childFragmentClosed()
            } else if (activity is TalentProfileActivity2) {
                (activity as TalentProfileActivity2).galleryClosed()
            }
        }
    }

    /**
     * The isSelected argument is ignored. Only an item count of 1, the header alone, disables
     * buying.
     */
    override fun itemSelected(isSelected: Boolean) {
        if (adapter?.itemCount == 1) {
            disablePurchaseButton()
        }
    }

    private fun disablePurchaseButton() {
        // Clearing the tint plus gray text gives the disabled look that DownloadListFragment also
        // uses.
        view?.purchase_button?.backgroundTintList = null
        context?.let { ContextCompat.getColor(it, R.color.gray) }?.let { view?.purchase_button?.setTextColor(it) }
        view?.purchase_button?.isEnabled = false
    }

    override fun itemClicked(position: Int, isBuy: Boolean) {}
    override fun onPointsChanged(totalPoints: String) {
        // The new total is ignored; the whole list is rebound instead.
        adapter?.notifyDataSetChanged()
    }

    override fun onSmilesChanged(totalSmiles: String) {}
}
