/*
 * Displays a paged list of past broadcasts with pull-to-refresh and loads the next page when the
 * list is scrolled to its end; tapping an entry marks it read and opens the detail screen.
 * request(page) asks the controller for a page and sets requesting, and the controller answers
 * through setData, which clears the flag, records the page and either replaces or appends the
 * adapter's items. The requesting and stopPagination flags together decide whether a scroll may
 * fetch more, and hasResumed lets only one detail screen open per return to this screen.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Adapters.Menu.BroadcastHistoryAdapter
import air.vjsol.macheV.live.Controller.Menu.BroadcastHistoryController
import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.R

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface

import io.repro.android.Repro

import kotlinx.android.synthetic.main.activity_broadcast_history.*

import org.json.JSONArray

class BroadcastHistoryActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, BroadcastHistoryAdapter.BroadcastHistoryCallback, BroadcastHistoryController.BroadcastHistoryListener {
    override fun refreshAfterSend() {
    }

    private lateinit var slidrInterface: SlidrInterface
    private lateinit var controller: BroadcastHistoryController
    /**
     * True from request() until setData arrives, so scrolling and refreshing cannot start a second
     * request while one is pending.
     */
    private var requesting = false
    private var stopPagination = false
    /**
     * Page number of the most recently delivered result; the next scroll fetch asks for lastPage +
     * 1.
     */
    private var lastPage = 1
    /**
     * Cleared by eventClicked and set again in onResume, so repeated taps before the detail screen
     * covers this one open it only once.
     */
    private var hasResumed = false
    private lateinit var adapter: BroadcastHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_history)
        // With edge(true), a dismiss swipe must begin within the outer 5% of the screen edge.
        val config = SlidrConfig.Builder().edge(true).edgeSize(0.05f).build()
        slidrInterface = Slidr.attach(this, config)
        controller = BroadcastHistoryController(this)
        adapter = BroadcastHistoryAdapter(this, true)
        initRecycler()
        back.setOnClickListener({ finish() })
        pull_hook.setOnRefreshListener(this)
        request(1)
    }
    override fun onResume() {
        super.onResume()
        Repro.track("【画面】配信履歴")
        // Rebinds every row each time the screen returns to the foreground.
        adapter.notifyDataSetChanged()
        hasResumed = true
    }
    override fun finish() {
        super.finish()
        // Reversed slide animation, matching the forward transition used in eventClicked.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onRefresh() {
        // Restarts from page 1; if a request is still pending, request() ignores this call.
        request(1)
    }

    private fun initRecycler() {
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(v: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(v, dx, dy)
                val mgr = recycler.layoutManager as LinearLayoutManager
                if (!requesting) {
                    // Fires only when the last row is fully visible, e.g. with 20 items when
                    // position 19 is completely on screen.
                    if (mgr.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                        if (!stopPagination) request(lastPage + 1)
                    }
                }
            }
        })
    }

    private fun request(page: Int) {
        if (requesting) return
        controller.requestBroadcastHistory(page)
        requesting = true
    }

    override fun eventClicked(item: BroadcastHistoryModel) {
        if (!hasResumed) return
        hasResumed = false
        // The read flag is sent before the detail screen opens.
        controller.requestUpdateReadFlag(item.id)
        val intent = Intent(this, BroadcastHistorySubActivity::class.java)
        intent.putExtra("id", item.id)
        intent.putExtra("event_name", item.name)
        intent.putExtra("date", item.date)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun setData(list: ArrayList<BroadcastHistoryModel>, page: Int) {
        // a page with fewer than 10 entries is the last one
        stopPagination = list.size < 10
        // Example: page 3 returning 7 items sets stopPagination, so further scrolling never
        // requests page 4.
        requesting = false
        lastPage = page
        pull_hook.isRefreshing = false
        // Page 1 (initial load or refresh) replaces the list, later pages append to it.
        if (page == 1) {
            adapter.setItems(list, stopPagination)
        } else {
            adapter.addItems(list, stopPagination)
        }
        // The empty-state view is only re-evaluated for page 1, since appending a page cannot
        // empty the list.
        if (page == 1) {
            if (adapter.itemCount < 1) {
                no_history.visibility = View.VISIBLE
            } else {
                no_history.visibility = View.GONE
            }
        }
    }

    override fun setUserRanking(list: JSONArray) {
    }
}
