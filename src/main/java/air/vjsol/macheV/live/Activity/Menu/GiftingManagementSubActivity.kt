/*
 * Shows the gifting details of one broadcast, identified by the id, broadcast_id and type extras
 * that the list screen passes, and lets the user mark a user's entry as done. Those three values
 * go to GiftingManagementController on creation, on pull-to-refresh, and when a status update is
 * confirmed. Results arrive through setGifting, which turns the JSON array into rows via
 * GiftingSubModel and restores the list and the spinner. setData belongs to the shared listener
 * and is left empty here.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Adapters.Menu.GiftingManagementSubAdapter
import air.vjsol.macheV.live.Controller.Menu.GiftingManagementController
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.Model.Menu.GiftingSubModel
import air.vjsol.macheV.live.R

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_gifting_management_sub.*

import org.json.JSONArray

class GiftingManagementSubActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    GiftingManagementController.GiftingManagementListener, GiftingManagementSubAdapter.GiftingManagementSubCallback{
    private lateinit var controller: GiftingManagementController
    private lateinit var adapter: GiftingManagementSubAdapter
    /**
     * Used only to build row lists from the JSON array in setGifting.
     */
    private val model = GiftingSubModel()
    private val dialogUtils = DialogBroadcasts(this)
    /**
     * Kept so the confirm and cancel listeners can dismiss the dialog built in buttonClicked; each
     * click replaces it.
     */
    private var localDialog: Dialog? = null
    private lateinit var slidrInterface: SlidrInterface
    private var id = ""
    private var broadcastId = ""
    private var type = ""
    private var eventName = ""
    private var date = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gifting_management_sub)

        // Missing extras become empty strings, which are still sent to the controller as they are.
        id = intent.getStringExtra("id") ?: ""
        broadcastId = intent.getStringExtra("broadcast_id") ?: ""
        type = intent.getStringExtra("type") ?: ""
        eventName = intent.getStringExtra("event_name") ?: ""
        date = intent.getStringExtra("date") ?: ""

        // Slidr set with edge size
        val config: SlidrConfig = SlidrConfig.Builder()
            .edge(true)
            .edgeSize(0.05f)
            .build()

        slidrInterface = Slidr.attach(this, config)

        controller = GiftingManagementController(this)
        adapter = GiftingManagementSubAdapter(this)

        recycler.adapter = adapter

        back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        pull_hook.setOnRefreshListener(this)
        controller.requestChatRoomGifting(this.id, broadcastId, type)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onRefresh() {
        // The list stays hidden until setGifting delivers the new rows.
        recycler.visibility = View.GONE
        controller.requestChatRoomGifting(id, broadcastId, type)
    }

    override fun setGifting(array: JSONArray, detailNotYetCount: Int) {
        // eventName and date are passed to the adapter together with the rows and
        // detailNotYetCount.
        adapter.setItems(model.createGiftingList(array), eventName, date, detailNotYetCount)
        recycler.visibility = View.VISIBLE
        // Clears the spinner, whether a pull or the confirm button in buttonClicked started it.
        pull_hook.isRefreshing = false
    }

    override fun setData(
        list: ArrayList<BroadcastHistoryModel>,
        page: Int,
        hasNotYet: Boolean,
        notYetCount: Int
    ) {
        //No implementation
    }

    /**
     * Builds the confirmation dialog for one user's row: it shows a fixed message, relabels the
     * confirm button and sets a translucent white background on the container.
     */
    override fun buttonClicked(item: GiftingSubModel.User) {
        localDialog = dialogUtils.showDialogBroadcast("物販商品を運営へ郵送、\nもしくは納品後、\n完了のボタンを押してください。", false)
        localDialog?.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_container_dialog)?.setBackgroundColor(ContextCompat.getColor(this,
            R.color.translucentWhite))
        localDialog?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_confirm)?.text = "完了"
        localDialog?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_confirm)?.setOnClickListener(object :
                        View.OnClickListener{
                        override fun onClick(v: View?) {
                            // Sends the status update with this screen's own id, broadcastId and
                            // type, then shows the refresh spinner, which setGifting clears.
                            controller.requestUpdateRequestStatus(item, id, broadcastId, type)
                            localDialog?.dismiss()
                            pull_hook.isRefreshing = true
                        }
                    })
        localDialog?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.tv_cancel)?.setOnClickListener(object :
                        View.OnClickListener{
                        override fun onClick(v: View?) {
                            localDialog?.dismiss()
                        }
                    })
        // Showing a dialog from an activity that is finishing or destroyed can throw, so the show
        // is skipped in that case.
        if (!isFinishing && !isDestroyed) {
            localDialog?.show()
        }
    }

}
