/*
 * Shows a paged list of the followers of the talent whose id arrives in the "id" intent extra.
 * onCreate builds a controller for that id and asks for page 1, and pages come back through
 * setFollowersData, which replaces the adapter list on page 1 and appends to it on later pages.
 * Only one request runs at a time: requestData sets `requesting`, setFollowersData clears it, and
 * both scroll paging and pull-to-refresh go through requestData. A refresh made while a load is
 * running sets `refreshPending`, so the late non-first page is dropped and page 1 is asked for
 * again.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.FollowersAdapter
import air.vjsol.macheV.live.Controller.Menu.TalentProfileController2
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentFollowersFragmentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentModel
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr

import kotlinx.android.synthetic.main.activity_talent_profile_follower.*

import org.json.JSONArray

class TalentProfileFollowerActivity2 : BaseActivity(), TalentProfileController2.TalentProfileListener, FollowersAdapter.FollowerListCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only setFollowersData and onRefresh act; this and the other listener callbacks here are left
     * empty.
     */
    override fun itemClicked(model: TalentFollowersFragmentModel.FollowersModel) {

    }

    override fun startDownload(downloadedPhotos: JSONArray) {

    }

    override fun setDownloadEvents(downloadEvents: JSONArray) {

    }

    override fun setParticipatedData(participatingEvents: JSONArray) {

    }

    override fun setFollowed(isFollowed: Boolean, shouldShow: Boolean) {

    }

    override fun setGallery(talentGalleries: JSONArray) {

    }

    override fun setRecommendationData(recommendations: JSONArray) {

    }

    override fun setRelatedTalents(relatedTalents: JSONArray) {

    }

    override fun setDynamicViews(model: TalentModel) {

    }

    override fun recommendationCommentSaved(commentSaved: Boolean) {

    }

    override fun recommendationCommentDeleted(commentSaved: Boolean) {

    }

    override fun setFollowersData(talentFollowers: JSONArray, page: Int) {
        // A refresh arrived while this page was loading. If it is not page 1 (say page 3), it is
        // thrown away and page 1 is asked for instead. `requesting` must be cleared first because
        // requestData returns at once while it is true.
        if (refreshPending) {
            refreshPending = false
            if (page != 1) {
                requesting = false
                requestData(1)
                return
            }
        }
        val list = followersModel.createFollowersList(talentFollowers)
        // a page with fewer than 10 entries is the last one
        stopPagination = list.size < 10
        requesting = false
        // Scroll paging asks for lastPage + 1, so after page 2 arrives the next request is for
        // page 3.
        lastPage = page
        pull_hook.isRefreshing = false
        if(page == 1) {
            followListAdapter?.setList(list, stopPagination)
        }else {
            followListAdapter?.addItems(list, stopPagination)
        }
        // Shows the list again after onRefresh hid it.
        following_list_recycler.visibility = View.VISIBLE
    }

    override fun onRefresh() {
        following_list_recycler.visibility = View.GONE
        // requestData(1) is ignored while a load runs, so the refresh is remembered and replayed
        // in setFollowersData.
        if (requesting) refreshPending = true
        requestData(1)
    }

    private var controller : TalentProfileController2? = null
    /**
     * True from the moment a request is sent until its page reaches setFollowersData.
     */
    private var requesting = false
    private var refreshPending = false
    private val model = TalentFollowersFragmentModel()
    private val followersModel = model.FollowersModel()
    private var followListAdapter: FollowersAdapter? = null
    private var talentId = ""
    private var lastPage = 1
    /**
     * Once true, the scroll listener stops asking for more pages until a page with 10 or more
     * entries arrives.
     */
    private var stopPagination = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talent_profile_follower)
        Slidr.attach(this)
        // Without an "id" extra the activity finishes, and talentId falls back to an empty string
        // for the rest of onCreate.
        talentId = intent.getStringExtra("id") ?: run {
            finish()
            ""
        }
        controller = TalentProfileController2(talentId, this)
        requestData(1)
        initRecycler()
        pull_hook.setOnRefreshListener(this)
        back_btn.setOnClickListener {
            finish()
        }

    }

    private fun initRecycler() {
        followListAdapter = FollowersAdapter(this)
        following_list_recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        following_list_recycler.adapter = followListAdapter
        following_list_recycler.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = (following_list_recycler.layoutManager as LinearLayoutManager)
                    // load the next page once the last item is fully visible
                    if (!requesting) {
                        // With 25 items loaded, this fires when position 24 is fully visible. A
                        // null adapter compares against 0.
                        if (layoutManager.findLastCompletelyVisibleItemPosition() == (followListAdapter?.itemCount?.minus(1) ?: 0) && !stopPagination) {
                            requestData(lastPage + 1)
                        }
                    }
                }
            }
        )
    }


    private fun requestData(page: Int) {
        // Drops any call made while another page is still loading.
        if (requesting) return
        controller?.requestTalentFollowers(talentId, page)
        requesting = true
    }


    override fun finish() {
        super.finish()
        // Runs on every finish, including the back button and a missing id.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
