/*
 * Shows the user rankings for one broadcast and lets the viewer send a thank-you message to a
 * single user or to every user not yet sent one. The broadcast id, name and date come from intent
 * extras; onCreate and onRefresh request rankings, and the controller delivers them to
 * setUserRanking, which fills the adapter. A row tap or sendToAll opens BroadcastHistoryFragment
 * as an overlay, which locks the swipe-back, disables refresh and darkens the status bar until
 * fragmentClosed reverses all three. requestSend prepares a notification dialog and sends through
 * the controller; refreshAfterSend then shows that dialog for three seconds and reloads the
 * rankings.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Adapters.Menu.BroadcastHistorySubAdapter
import air.vjsol.macheV.live.Controller.Menu.BroadcastHistoryController
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Fragment.Menu.BroadcastHistoryFragment
import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.Model.Menu.UserRankingModel
import air.vjsol.macheV.live.R

import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface

import kotlinx.android.synthetic.main.activity_broadcast_history_sub.*

import org.json.JSONArray

class BroadcastHistorySubActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, BroadcastHistorySubAdapter.BroadcastHistorySubCallback, BroadcastHistoryController.BroadcastHistoryListener {
    private lateinit var slidrInterface: SlidrInterface
    private lateinit var controller: BroadcastHistoryController
    /**
     * Built during construction, with this activity passed to it.
     */
    private val dialogUtils = DialogBroadcasts(this)
    private lateinit var adapter: BroadcastHistorySubAdapter
    /**
     * Prepared by requestSend before the send starts and only shown once refreshAfterSend runs.
     */
    private var notificationDialog: Dialog? = null
    /**
     * Used only to turn the ranking JSON into a list of models.
     */
    private val model = UserRankingModel()
    /**
     * Runs the delayed auto-dismiss; its pending callbacks are cleared whenever a new dialog is
     * prepared.
     */
    private var notificationHandler = Handler()
    /**
     * Broadcast id, used both for ranking requests and as the broadcast a message is sent for;
     * requestSend's own id parameter shadows it there, hence this.id in that method.
     */
    private var id = ""
    private var eventName = ""
    private var date = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_history_sub)
        // These extras are the ones BroadcastHistoryActivity.eventClicked puts on the intent.
        id = intent.getStringExtra("id") ?: ""
        eventName = intent.getStringExtra("event_name") ?: ""
        date = intent.getStringExtra("date") ?: ""
        val config = SlidrConfig.Builder().edge(true).edgeSize(0.05f).build()
        slidrInterface = Slidr.attach(this, config)
        controller = BroadcastHistoryController(this)
        adapter = BroadcastHistorySubAdapter(this)
        recycler.adapter = adapter
        back.setOnClickListener({ finish() })
        pull_hook.setOnRefreshListener(this)
        // The result arrives asynchronously in setUserRanking.
        controller.requestUserRankings(id)
    }

    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onRefresh() {
        // The list stays hidden until setUserRanking makes it visible again.
        recycler.visibility = View.GONE
        controller.requestUserRankings(id)
    }

    override fun itemClicked(item: UserRankingModel) {
        showDownloadList(true, item)
    }

    override fun sendToAll() {
        showDownloadList(false)
    }

    /**
     * With solo the fragment targets one user via id and name; if that user was already sent a
     * message, sent=true and the earlier body are passed too, while sendToAll passes only
     * solo=false.
     */
    private fun showDownloadList(solo: Boolean, item: UserRankingModel? = null) {
        darkStatusBar()
        // Locking the swipe keeps a drag on the overlay from dismissing the whole activity.
        slidrInterface.lock()
        val fragment = BroadcastHistoryFragment()
        val bundle = Bundle()
        bundle.putBoolean("solo", solo)
        if (item != null) {
            bundle.putString("id", item.id)
            bundle.putString("name", item.userName)
        }
        if (solo) {
            if (item != null && item.sent) {
                bundle.putBoolean("sent", true)
                bundle.putString("body", item.body)
            }
        }
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id
                .pop_up_layout_container, fragment).commitAllowingStateLoss()
        pull_hook.isEnabled = false
    }

    /**
     * Undoes what showDownloadList changed: unlocks the swipe, re-enables refresh and restores the
     * light status bar.
     */
    fun fragmentClosed() {
        slidrInterface.unlock()
        pull_hook.isEnabled = true
        lightStatusBar()
    }

    private fun lightStatusBar() {
        // Below Android M the status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var flags = window.decorView.systemUiVisibility
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = flags
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        }
    }

    private fun darkStatusBar() {
        // A translucent status bar would ignore statusBarColor, so that flag is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var flags = window.decorView.systemUiVisibility // get current flag
            flags = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR   // use XOR here for remove LIGHT_STATUS_BAR from flags
            window.decorView.systemUiVisibility = flags
            window.statusBarColor = ContextCompat.getColor(this, R.color.black85)
        }
    }

    override fun setUserRanking(list: JSONArray) {
        // The event name and date are passed through to the adapter alongside the rows.
        adapter.setItems(model.createUserRankingList(list), eventName, date)
        pull_hook.isRefreshing = false
        recycler.visibility = View.VISIBLE
    }

    override fun setData(list: ArrayList<BroadcastHistoryModel>, page: Int) {

    }

    override fun refreshAfterSend() {
        // The dialog text was prepared in requestSend; the reload afterwards refreshes each user's
        // sent state.
        showDialogNotification()
        onRefresh()
    }

    /**
     * The id and name parameters are only used when solo is true.
     */
    fun requestSend(message: String, solo: Boolean, id: String = "", name: String = "") {
        recycler.visibility = View.GONE
        pull_hook.isRefreshing = true
        if (solo) {
            setNotificationDialog(name + "さんにお礼を送信しました")
            val idArray = JSONArray()
            idArray.put(id)
            controller.requestSendMessage(idArray, this.id, message)
        } else {
            setNotificationDialog("お礼を一括送信しました")
            val sendUserIds = JSONArray()
            // Only users not yet sent a message are included, e.g. 5 rows with 2 already sent
            // yield 3 ids.
            for (item in adapter.getItems()) {
                if (!item.sent) {
                    sendUserIds.put(item.id)
                }
            }
            controller.requestSendMessage(sendUserIds, this.id, message)
        }
    }

    private fun setNotificationDialog(message: String) {
        if (notificationDialog?.isShowing == true) notificationDialog?.dismiss()
        // Removing pending callbacks stops an earlier three-second timer from dismissing the new
        // dialog.
        notificationHandler.removeCallbacksAndMessages(null)
        notificationDialog = dialogUtils.showNotificationDialog(message)
        notificationDialog?.findViewById<LinearLayout>(R.id.ll_container_dialog_notf)?.setOnClickListener {
            notificationDialog?.dismiss()
        }
    }

    private fun showDialogNotification() {
        // Showing a dialog on a finishing or destroyed activity would fail, so it is skipped then.
        if (!isFinishing && !isDestroyed) {
            notificationDialog?.show()
        }
        // Auto-dismisses after 3000 ms, again only while the activity is still alive.
        notificationHandler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                notificationDialog?.dismiss()
            }
        }, 3000)
    }
}
