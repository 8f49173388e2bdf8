/*
 * Shows the user ranking as a vertical list in either the broadcast or the viewer activity,
 * reusing the talent ranking layout, adapter and RankingModel. On every resume it registers itself
 * as the host's user-ranking listener and asks the host for the ranking, with no analytics event.
 * Data delivered to setUserRanking is converted and shown, and the progress bar is hidden.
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

import kotlinx.android.synthetic.main.fragment_viewer_talent_ranking.view.*

import org.json.JSONArray

class FragmentUserRanking : Fragment(), ViewerActivity2.FragmentUserListener,
    BroadcastActivity2.FragmentUserListener {

    private lateinit var adapter: TalentRankingAdapter
    private var model = RankingModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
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
        // Only these two hosts are handled. In any other activity no listener is set, nothing is
        // requested and the progress bar stays visible.
        if ( activity is BroadcastActivity2 ) {
            (activity as BroadcastActivity2).setUserRankingListener(this)
            (activity as BroadcastActivity2).requestUserRanking()
        } else if ( activity is ViewerActivity2 ) {
            (activity as ViewerActivity2).setUserRankingListener(this)
            (activity as ViewerActivity2).requestUserRanking()
        }
    }

    override fun setUserRanking(list: JSONArray) {
        // Uses the same RankingModel conversion and adapter type as the talent ranking, so both
        // lists share one item format.
        val user = model.createRankings(list)
        adapter.setList(user)
        view?.progres_bar?.visibility = View.GONE
    }

}
