/*
 * Shows a paged list of broadcast history for gifting management, loaded through
 * GiftingManagementController, and opens a detail screen when an entry is tapped. Every resume and
 * every pull-to-refresh reloads page 1, and scrolling to the last fully visible row asks for
 * lastPage + 1. The controller answers through setData, which clears the requesting flag, records
 * the page, and either replaces or appends the adapter's items. The scroll listener and setData
 * therefore share requesting, lastPage and stopPagination.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Adapters.Menu.GiftingManagementAdapter
import air.vjsol.macheV.live.Controller.Menu.GiftingManagementController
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

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_gifting_management.*

import org.json.JSONArray

class GiftingManagementActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    GiftingManagementAdapter.GiftingManagementCallback, GiftingManagementController.GiftingManagementListener{
    private lateinit var controller: GiftingManagementController

    private lateinit var adapter: GiftingManagementAdapter
    private lateinit var slidrInterface: SlidrInterface
    /**
     * The last page delivered by setData; the next scroll request asks for the page after it.
     */
    private var lastPage = 1
    private var requesting = false
    /**
     * Set when a page comes back with fewer than 10 rows, which is taken as the end of the data.
     */
    private var stopPagination = false

    /**
     * Lets eventClicked start only one detail screen per resume: onResume sets it and the first
     * tap clears it.
     */
    private var hasResumed = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gifting_management)

        // Slidr set with edge size
        val config: SlidrConfig = SlidrConfig.Builder()
            .edge(true)
            .edgeSize(0.05f)
            .build()

        slidrInterface = Slidr.attach(this, config)

        controller = GiftingManagementController(this)

        adapter = GiftingManagementAdapter(this)

        initRecycler()

        back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        pull_hook.setOnRefreshListener(this)
    }

    override fun onResume() {
        super.onResume()
        Repro.track("【画面】物販管理")
        adapter.notifyDataSetChanged()
        hasResumed = true
        // Reloads from page 1 on every resume, including when returning from the detail screen.
        request(1)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onRefresh() {
        request(1)
    }

    private fun initRecycler() {
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recycler.layoutManager as LinearLayoutManager
                // This fires on every scroll event, so the requesting check keeps a second page
                // request from going out until setData answers.
                if (!requesting && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1 && !stopPagination) {
                    request(lastPage + 1)
                }
            }
        })
    }

    private fun request(page: Int) {
        controller.requestBroadcastHistory(page)
        // The flag is set after the call and stays true until setData resets it.
        requesting = true
    }

    override fun eventClicked(item: BroadcastHistoryModel) {
        if (!hasResumed) return
        hasResumed = false

        val intent = Intent(this, GiftingManagementSubActivity::class.java)
        intent.putExtra("id", item.id)
        intent.putExtra("broadcast_id", item.broadcastId)
        intent.putExtra("type", item.type)
        intent.putExtra("event_name", item.name)
        intent.putExtra("date", item.date)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun setData(
        list: ArrayList<BroadcastHistoryModel>,
        page: Int,
        hasNotYet: Boolean,
        notYetCount: Int
    ) {
        // The size is checked before the page-1 placeholder is added, so 10 rows keep paging on
        // and 9 rows stop it.
        stopPagination = (list.size < 10)
        requesting = false
        lastPage = page
        pull_hook.isRefreshing = false
        if (page == 1) {
            // Page 1 gets an empty BroadcastHistoryModel at index 0, which setItems receives as
            // the first row.
            list.add(0, BroadcastHistoryModel())
            adapter.setItems(list, stopPagination, hasNotYet, notYetCount)
        } else {
            adapter.addItems(list, stopPagination)
        }
        if (page == 1) {
            // This count includes the placeholder, so a size of 1 means no rows arrived: an empty
            // page 1 becomes size 1 and shows no_gifting.
            if (list.size <= 1) {
                no_gifting.visibility = View.VISIBLE
            } else {
                no_gifting.visibility = View.GONE
            }
        }

    }

    override fun setGifting(array: JSONArray, detailNotYetCount: Int) {
        //No implementation
    }

}
