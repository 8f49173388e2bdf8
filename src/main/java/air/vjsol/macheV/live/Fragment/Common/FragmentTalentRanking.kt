/*
 * Shows the talent ranking as a vertical list inside either the broadcast or the viewer activity.
 * On every resume it registers itself as the host's talent-ranking listener, asks the host to
 * request the ranking and records a tap event with Repro. The JSON array delivered to
 * setTalentRanking is converted by RankingModel and handed to the adapter, and then the progress
 * bar is hidden.
 */
package air.vjsol.macheV.live.Fragment.Common

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.TalentRankingAdapter
import air.vjsol.macheV.live.Model.RoomCommon.RankingModel
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import io.repro.android.Repro

import kotlinx.android.synthetic.main.fragment_viewer_talent_ranking.view.*

import org.json.JSONArray

class FragmentTalentRanking : Fragment(),
    ViewerActivity2.FragmentTalentRankingListener, BroadcastActivity2.FragmentTalentRankingListener {

    /**
     * Assigned in onCreateView inside the context check. setTalentRanking reads it directly, so it
     * must be assigned before ranking data arrives.
     */
    private lateinit var adapter: TalentRankingAdapter
    private var model = RankingModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_viewer_talent_ranking, container, false)
        context?.let {
            this.adapter = TalentRankingAdapter(it)
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            view.recycler.layoutManager = layoutManager
            view.recycler.adapter = adapter
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        if ( activity is BroadcastActivity2 ) {
            (activity as BroadcastActivity2).setTalentRankingListener(this)
            (activity as BroadcastActivity2).requestTalentRanking()
        } else if ( activity is ViewerActivity2 ) {
            (activity as ViewerActivity2).setTalentRankingListener(this)
            (activity as ViewerActivity2).requestTalentRanking()
        }
        Repro.track("【タップ】ランキング")
    }

    override fun setTalentRanking(list: JSONArray) {
        val categories = model.createRankings(list)
        adapter.setList(categories)
        // view is null once the fragment has no view; then the list is still updated but no
        // progress bar is touched.
        view?.progres_bar?.visibility = View.GONE
    }


}
