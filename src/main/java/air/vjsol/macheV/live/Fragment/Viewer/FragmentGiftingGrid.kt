/*
 * Shows a grid of gifting items for one category (smile, sagawa or point), chosen by fragment
 * arguments, and passes item clicks, long presses and dialog requests to the hosting
 * ViewerActivity2. The list comes from the matching array on the activity and goes through
 * GiftingModel.createGiftings into the adapter. It is reloaded on each resume, and whenever the
 * activity calls dataChanged after this fragment has registered itself as the listener. Each click
 * suppresses recycler layout, and a shared handler runnable lifts the suppression two seconds
 * after the latest click.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.GiftingGridAdapter
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.R

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.fragment_viewer_gifting_grid.view.*

import org.json.JSONArray

class FragmentGiftingGrid: Fragment(), GiftingGridAdapter.GiftingGridCallback, ViewerActivity2.GiftingDataListener {

    /**
     * isSmile wins over isSagawa when both arguments are true, and with neither set the point
     * giftings are shown.
     */
    private var isSmile: Boolean = false
    private var isSagawa: Boolean = false
    private lateinit var adapter: GiftingGridAdapter
    private var giftings: JSONArray? = JSONArray()
    private val model = GiftingModel()

    private val handler = Handler()
    /**
     * Posted on the handler to unsuppress layout. It also removes its own callbacks, though none
     * are pending by then.
     */
    private val resetScaleIn = Runnable {
        stopDisableRecycler()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_viewer_gifting_grid, container, false)
        adapter = GiftingGridAdapter(this)
        isSmile = arguments?.getBoolean("isSmile", false) ?: false
        isSagawa = arguments?.getBoolean("isSagawa", false) ?: false
        initRecycler(rootView)
        return rootView
    }

    private fun initRecycler(rootView: View) {
        // The grid has 8 columns in landscape and 4 in portrait, read from the configuration at
        // the time the view is created.
        val gridLayout = GridLayoutManager(activity, if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 8 else 4, GridLayoutManager.VERTICAL, false)
        rootView.gifting_recycler.setClipToPadding(false)
        rootView.gifting_recycler.layoutManager = gridLayout
        rootView.gifting_recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Registering on resume rebinds the activity's listener to this fragment before the data
        // is loaded.
        if (activity is ViewerActivity2) {
            (activity as ViewerActivity2).setGiftingChangedListener(this)
        }
        getGiftingData()
    }

    override fun onPause() {
        super.onPause()
        // The empty message is hidden on pause and shown again by getGiftingData on resume if the
        // list is still empty.
        view?.no_gifts?.visibility = View.GONE
    }

    private fun getGiftingData() {
        if (activity is ViewerActivity2) {
            val giftingArray = if (isSmile) {
                (activity as ViewerActivity2).smileGiftings
            } else {
                if (isSagawa) {
                    (activity as ViewerActivity2).shippingGiftings
                } else {
                    (activity as ViewerActivity2).pointGiftings
                }
            }
            this.giftings = giftingArray
            adapter.setList(model.createGiftings(giftingArray, isSmile))
            // When the adapter is empty, the message is picked with the same flag order used to
            // pick the array.
            if (adapter.itemCount == 0) {
                val strNo = if (isSmile) {
                    "本イベントは\nスマイルのギフティングはありません。"
                } else {
                    if (isSagawa) {
                        "本イベントは\n物販のギフティングはありません。"
                    } else {
                        if (!isSmile && !isSagawa) {
                            "本イベントは\nポイントのギフティングはありません。"
                        } else {
                            ""
                        }
                    }
                }
                if (strNo.isNotEmpty()){
                    view?.no_gifts?.text = strNo
                    view?.no_gifts?.visibility = View.VISIBLE
                }
            } else {
                view?.no_gifts?.visibility = View.GONE
            }
        }
    }

    override fun itemClicked(model: GiftingModel) {
        (activity as ViewerActivity2).animateGifting(model)
        // The first click in a burst suppresses layout and schedules the reset. Later clicks made
        // while layout is suppressed only push the reset back, so clicks at 0s and 1.5s unsuppress
        // at 3.5s.
        if (!(view?.gifting_recycler?.isLayoutSuppressed ?: false)) {
            startDisableRecycler()
            view?.gifting_recycler?.suppressLayout(true)
        } else {
            restartDisableRecycler()
        }
    }

    /**
     * Maps the flag to the dialog key "gifting_smile" or "gifting_point", so non-smile items use
     * the point key.
     */
    override fun showLackingPoints(isSmile: Boolean) {
        (activity as ViewerActivity2).showDialogPointShortage(if (isSmile) "gifting_smile" else "gifting_point")
    }

    override fun showGiftInputDialog(model: GiftingModel) {
        (activity as ViewerActivity2).showGiftInputDialog(model)
    }

    override fun showSagawaDialog(model: GiftingModel) {
        (activity as ViewerActivity2).showSagawaDialog(model)
    }

    override fun itemLongPressed(model: GiftingModel) {
        (activity as ViewerActivity2).showDialogGiftingDetail(model)
    }

    // Schedules the recycler's layout to be unsuppressed after an item click.
    private fun startDisableRecycler() {
        handler.run { postDelayed(resetScaleIn, 2 * 1000L) }
    }

    private fun stopDisableRecycler() {
        handler.removeCallbacks(resetScaleIn)
        view?.gifting_recycler?.suppressLayout(false)
    }

    /**
     * Cancels the pending reset before reposting, so only one runnable is queued and the
     * two-second window counts from the latest click.
     */
    private fun restartDisableRecycler() {
        handler.removeCallbacks(resetScaleIn)
        handler.run { postDelayed(resetScaleIn, 2 * 1000L) }
    }

    /**
     * ViewerActivity2 calls this through GiftingDataListener, and it reloads the list the same way
     * onResume does.
     */
    override fun dataChanged() {
        getGiftingData()
    }
}
