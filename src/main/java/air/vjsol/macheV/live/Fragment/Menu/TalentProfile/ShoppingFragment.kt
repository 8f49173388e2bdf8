/*
 * Lists a talent's downloadable event items in a vertical list and sends item, purchase and image
 * taps to the host TalentProfileActivity2. onCreateView builds and attaches the adapter and, when
 * the activity's shouldRefresh flag is set, loads the host's downloadEvents. Later updates come
 * through setData or refreshList.
 */
package air.vjsol.macheV.live.Fragment.Menu.TalentProfile

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.ShoppingAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import org.json.JSONArray

class ShoppingFragment : Fragment(), ShoppingAdapter.ShoppingListener {


    private val model = ProfileFragmentModel().EventsDownload()

    private var adapter: ShoppingAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_shopping, container, false)

        adapter = ShoppingAdapter(this)

        initRecycler(root)
        // Fragment.view is still null here because onCreateView has not returned, so this call
        // fills the adapter but skips the no_product toggle.
        if ((activity is TalentProfileActivity2) && TalentProfileActivity2.shouldRefresh)
            setData((activity as TalentProfileActivity2).downloadEvents)
        return root
    }

    private fun initRecycler(view: View) {

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.shopping_recycler).clipToPadding = false
        view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.shopping_recycler).layoutManager = layoutManager
        view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.shopping_recycler).adapter = adapter
    }

    /**
     * Each callback reaches the host only when it is a TalentProfileActivity2; with any other
     * host, taps do nothing.
     */
    override fun itemClicked(item: ProfileFragmentModel.EventsDownload) {
        if (activity is TalentProfileActivity2)
            (activity as TalentProfileActivity2).showDownloadList(item)
    }

    override fun purhcaseClicked(item: ProfileFragmentModel.EventsDownload) {
        if (activity is TalentProfileActivity2)
            (activity as TalentProfileActivity2).showDownloadConfirmationScreen(item)
    }

    override fun imageItemClicked(position: Int, eventsDownload: ProfileFragmentModel.EventsDownload) {
        if (activity is TalentProfileActivity2)
            (activity as TalentProfileActivity2).showDowloadListGallery(position, eventsDownload)
    }

    /**
     * modify goes straight to the adapter's setList. A null result from createEventDownloadsList
     * leaves both the list and the empty-state view as they were.
     */
    fun setData(data: JSONArray, modify: Boolean = false) {
        val dummyList = model.createEventDownloadsList(data)
        if (dummyList != null) {
            adapter?.setList(dummyList, modify)
            // A missing adapter counts as 0 items, so itemCount 0 or no adapter gives VISIBLE and
            // itemCount 1 or more gives GONE.
            view?.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.no_product)?.visibility =
                if ((adapter?.itemCount ?: 0) >= 1) View.GONE else View.VISIBLE
        }
    }

    /**
     * Redraws every row from the adapter's current list without parsing new data, and does nothing
     * before onCreateView has created the adapter.
     */
    fun refreshList() {
        adapter?.notifyDataSetChanged()
    }

}
