/*
 * Shows a vertical list of gifting logs inside either the broadcast or the viewer activity. On
 * every resume it registers itself as that host's gifting-logs listener and asks the host to
 * request the logs. The JSON array handed to setGiftingLogs is turned into list items by
 * GiftingLogsModel and pushed into the adapter, and then the progress bar is hidden.
 */
package air.vjsol.macheV.live.Fragment.Common

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.GiftingLogsAdapter
import air.vjsol.macheV.live.Model.RoomCommon.GiftingLogsModel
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

class FragmentGiftingLogs : Fragment(),
    ViewerActivity2.FragmentGiftingLogsLisntener, BroadcastActivity2.FragmentGiftingLogsListener {

    /**
     * Nullable because it is only created in onCreateView when a context exists; while it is null,
     * setGiftingLogs skips the list update but still hides the progress bar.
     */
    private var adapter: GiftingLogsAdapter? = null
    private val model = GiftingLogsModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_viewer_talent_ranking, container, false)
        context?.let {
            this.adapter = GiftingLogsAdapter()
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            view.recycler.layoutManager = layoutManager
            view.recycler.adapter = adapter
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The listener is set before the request on every resume. Under any other host activity
        // nothing is registered or requested, so the progress bar is never hidden.
        if ( activity is BroadcastActivity2 ) {
            (activity as BroadcastActivity2).setGiftingLogsListener(this)
            (activity as BroadcastActivity2).requestGiftingLogs()
        } else if ( activity is ViewerActivity2 ) {
            (activity as ViewerActivity2).setGiftingLogsListener(this)
            (activity as ViewerActivity2).requestGiftingLogs()
        }
        Repro.track("【タップ】ギフティングリスト")
    }

    override fun setGiftingLogs(list: JSONArray) {
        val giftingLogs = model.createGiftingLogs(list)
        adapter?.setList(giftingLogs)
        // view is null when the fragment has no view; then only the adapter is updated.
        view?.progres_bar?.visibility = View.GONE
    }


}
