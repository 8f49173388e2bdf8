/*
 * Shows a talent's gallery as a three-column vertical grid and sends item taps to the host
 * activity. onCreateView creates the adapter and initRecycler attaches it. On each resume, a
 * TalentProfileActivity2 host's gallery JSON goes through setData, which fills the adapter, stores
 * a second parsed model in FragmentTalentProfile.model and toggles the empty-state text.
 */
package air.vjsol.macheV.live.Fragment.Menu.TalentProfile

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.GalleryAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Fragment.Viewer.FragmentTalentProfile
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray

class ProfileGalleryFragment2 : Fragment(), GalleryAdapter.GalleryListener {


    private val model = ProfileFragmentModel().GalleryModel()
    private val talentProfileModel = TalentProfileModel().ProfileGallery()
    private var adapter: GalleryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.fragment_gallery_main, container, false)
        // The adapter is created before initRecycler so there is one to attach, and this fragment
        // receives its itemClicked callbacks.
        adapter = GalleryAdapter(this, true)

        initRecycler(root)


        return root
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means the grid shows the host's current gallery each time;
        // with any other host nothing is loaded.
        if (activity is TalentProfileActivity2)
            setData((activity as TalentProfileActivity2).gallery)

    }

    private fun initRecycler(root: View) {

        val layoutManager = GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false)
        root.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.gallery_recycler).clipToPadding = false
        root.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.gallery_recycler).layoutManager = layoutManager
        root.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.gallery_recycler).adapter = adapter
    }

    fun setData(data: JSONArray) {
        val dummyList = model.createGalleryList(data)
        // This static assignment runs even when createGalleryList returns null, so
        // FragmentTalentProfile.model is replaced whatever the adapter ends up showing.
        FragmentTalentProfile.model = talentProfileModel.createProfileGalleryForMenu(data)
        if (dummyList != null) {
            adapter?.setList(dummyList)

            // Skipped when view is null (before onCreateView returns or after the view is
            // destroyed); otherwise the text is shown only for an empty adapter.
            view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.no_gallery)?.visibility =
                if (adapter!!.itemCount < 1) View.VISIBLE else View.GONE
        }
    }

    override fun itemClicked(x: Float, y: Float, tag: Int) {

        // Coordinates and tag pass through unchanged; with another host the tap is dropped.
        if (activity is TalentProfileActivity2)
            (activity as TalentProfileActivity2).itemClicked(x, y, tag)
    }

}
