/*
 * Shows the recommendation comments for one talent, identified by the "id" extra, and lets a
 * logged-in user write, edit or delete their own comment. The controller fetches the list and
 * calls back into setRecommendationData, which fills the adapter, switches between the list and
 * the empty message and stops the refresh spinner. changeButtonText then copies the user's own
 * comment state from the adapter into fields, and the edit dialog reads those fields. A successful
 * save or delete triggers another fetch, so the same path runs again.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.Activity.Top.LoginActivity
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.FollowersAdapter
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.ProfileRecommendationsAdapter
import air.vjsol.macheV.live.Controller.Menu.TalentProfileController2
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.HomePage
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentFollowersFragmentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentRecomenndationsModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.r0adkll.slidr.Slidr

import org.json.JSONArray

class TalentCommentsActivity : BaseActivity(), TalentProfileController2.TalentProfileListener,
    FollowersAdapter.FollowerListCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the fetched list and is the only source for whether the user has a comment, plus its
     * id and text.
     */
    private var recommendationsAdapter: ProfileRecommendationsAdapter? = null

    private val dialogUtils = DialogBroadcasts(this)

    /**
     * Holds either the login prompt or the edit dialog; only one is kept at a time.
     */
    private var localDialog: Dialog? = null
    /**
     * Holds the empty-text warning, which can open on top of the edit dialog.
     */
    private var validationDialog: Dialog? = null

    private var controller: TalentProfileController2? = null
    private var talentId = ""

    private val model = TalentRecomenndationsModel()
    /**
     * Copies of the adapter's state, refreshed 100 ms after each load; until then the edit dialog
     * uses the previous values, which start as false and empty strings.
     */
    private var hasComment = false
    private var comment = ""
    private var commentId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talents_comment)

        Slidr.attach(this)

        // An absent extra becomes "0", which closes the screen.
        talentId = intent.getStringExtra("id") ?: "0"
        if (talentId == "0") finish()

        controller = TalentProfileController2(talentId,this)
        // The spinner is turned on by hand because the first load is not started by a swipe;
        // setRecommendationData turns it off.
        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isRefreshing = true
        controller?.requestRecommendationList(talentId)

        recommendationsAdapter = ProfileRecommendationsAdapter(this)
        findViewById<RecyclerViewEmptySupport>(R.id.comments_recycler).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerViewEmptySupport>(R.id.comments_recycler).isNestedScrollingEnabled = false
        findViewById<RecyclerViewEmptySupport>(R.id.comments_recycler).adapter = recommendationsAdapter

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btn_comment).setOnClickListener {
            if (MainApplication.preferencesManager.isUserLoggedIn) showDialogRecommendation()
            else showDialogActionLoginRequired()
        }

        findViewById<SwipeRefreshLayout>(R.id.pull_hook).setOnRefreshListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Registered users are sent back to the home page
        if (MainApplication.preferencesManager.isRegistered)
            Handler().postDelayed({
                val intent = Intent(this, HomePage::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }, 500)
    }

    /**
     * Any open dialog is dismissed and released here, so neither outlives this window after the
     * screen closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        localDialog?.dismiss()
        validationDialog?.dismiss()
        localDialog = null
        validationDialog = null
    }

    /**
     * For example, an empty array leaves itemCount at 0, so the empty message shows and the list
     * hides; one entry reverses both.
     */
    override fun setRecommendationData(recommendations: JSONArray) {
        recommendationsAdapter?.setItems(model.createRecommendationsList(recommendations))
        val hasData = (recommendationsAdapter?.itemCount ?: 0) > 0
        findViewById<TextView>(R.id.no_recommendation).visibility = if (hasData) View.GONE else View.VISIBLE
        findViewById<RecyclerViewEmptySupport>(R.id.comments_recycler).visibility = if (hasData) View.VISIBLE else View.GONE
        changeButtonText()
        findViewById<SwipeRefreshLayout>(R.id.pull_hook).isRefreshing = false
    }

    /**
     * The 100 ms delay lets the adapter take in the new items before it is asked about the user's
     * comment, which decides both the button label and the three cached fields.
     */
    private fun changeButtonText() {
        Handler().postDelayed({
            findViewById<TextView>(R.id.btn_comment).text = if (recommendationsAdapter?.hasComment() == true) "推薦コメントを編集する" else "推薦コメントを書く"
            hasComment = recommendationsAdapter?.hasComment() == true
            commentId = if (recommendationsAdapter?.getCommentId() == null) "" else recommendationsAdapter?.getCommentId()!!
            comment = if (recommendationsAdapter?.getComment() == null) "" else recommendationsAdapter?.getComment()!!
        }, 100)
    }

    /**
     * Only a successful save reloads the list; a failed save leaves the screen unchanged.
     */
    override fun recommendationCommentSaved(commentSaved: Boolean) {
        if (commentSaved) controller?.requestRecommendationList(talentId)
    }

    /**
     * Reloads on success so the button label and cached comment state reset once the comment is
     * gone.
     */
    override fun recommendationCommentDeleted(commentSaved: Boolean) {
        if (commentSaved) controller?.requestRecommendationList(talentId)
    }

    private fun showDialogActionLoginRequired() {
        // Returns early so a second tap cannot stack another prompt over the one already showing.
        if (localDialog?.isShowing == true) return
        localDialog = dialogUtils.showDialogBroadcast("推薦コメントを書くには\nログインが必要です。\n\nログインしますか？", true)
        localDialog?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener {
            localDialog?.dismiss()
        }
        localDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
            localDialog?.dismiss()
            // Dismisses first so the prompt is gone when the user comes back from the login
            // screen.
            callLogin()
        }
        showLocalDialog(true)
    }

    private fun showDialogRecommendation() {
        if (localDialog?.isShowing == true) return
        localDialog = dialogUtils.showDialogRecommendation()
        // The delete button is styled active only when the user already has a comment; otherwise
        // it is grayed and its click does nothing.
        localDialog?.findViewById<TextView>(R.id.btn_delete)?.background = ContextCompat.getDrawable(this, if (hasComment) R.drawable.round_blue_outline else R.drawable.round_gray_outline)
        localDialog?.findViewById<TextView>(R.id.btn_delete)?.setTextColor(ContextCompat.getColor(this, if (hasComment) R.color.mv00a0c8 else R.color.gray))
        if (hasComment) localDialog?.findViewById<EditText>(R.id.et_recommendation)?.setText(comment)

        localDialog?.findViewById<TextView>(R.id.btn_delete)?.setOnClickListener {
            if (!hasComment) return@setOnClickListener
            controller?.deleteRecommendationComment(commentId, talentId)
            localDialog?.dismiss()
        }

        localDialog?.findViewById<TextView>(R.id.btn_save)?.setOnClickListener {
            // trim with this predicate removes spaces and control characters, so input such as "
            // \n" counts as empty and shows the warning while the edit dialog stays open.
            val temp = localDialog?.findViewById<EditText>(R.id.et_recommendation)?.text.toString()
            if (temp.trim { it <= ' ' }.isEmpty()) showDialogNoText() else {
                // commentId is an empty string when the user has no comment yet, and that is what
                // gets passed for a first save.
                controller?.saveRecommendationComment(commentId, temp, talentId)
                localDialog?.dismiss()
            }
        }

        showLocalDialog()
        // Set after show so the keyboard pans the dialog rather than resizing it.
        localDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    private fun showDialogNoText() {
        // Not guarded like the other dialogs, so each empty save replaces this reference with a
        // new dialog.
        validationDialog = dialogUtils.showDialogBroadcast("コメントが\n入力されていません。", false)
        validationDialog?.findViewById<TextView>(R.id.tv_confirm)?.text = getString(R.string.txt_OK)
        validationDialog?.findViewById<TextView>(R.id.tv_cancel)?.visibility = View.GONE
        validationDialog?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
            validationDialog?.dismiss()
        }
        showValidationDialog()
    }

    private fun showLocalDialog(delay: Boolean = false) {
        // Showing a dialog on a finishing or destroyed activity fails, so the show is skipped in
        // those states.
        if (!isFinishing && !isDestroyed) localDialog?.show()
        // Only the login prompt passes true; the edit dialog keeps the system bars so the keyboard
        // can work normally.
        if (delay) Handler().postDelayed({ Utility.hideSystemUI(localDialog?.window) }, 100)
    }

    private fun showValidationDialog() {
        if (!isFinishing && !isDestroyed) validationDialog?.show()
        Handler().postDelayed({ Utility.hideSystemUI(validationDialog?.window) }, 100)
    }

    private fun callLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Opens the login screen on tab 1 with "viewer" as the referrer.
        intent.putExtra("tab", 1)
        intent.putExtra("referrer", "viewer")
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down)
    }

    override fun onRefresh() {
        // The list stays hidden until setRecommendationData decides whether it has rows; the swipe
        // itself keeps the spinner running.
        findViewById<RecyclerViewEmptySupport>(R.id.comments_recycler).visibility = View.GONE
        controller?.requestRecommendationList(talentId)
    }

    /**
     * Listener members this screen does not use are left empty.
     */
    override fun setDynamicViews(model: TalentModel) {}
    override fun setRelatedTalents(relatedTalents: JSONArray) {}
    override fun setDownloadEvents(downloadEvents: JSONArray) {}
    override fun setParticipatedData(participatingEvents: JSONArray) {}
    override fun setFollowersData(talentFollowers: JSONArray, page: Int) {}
    override fun setGallery(talentGalleries: JSONArray) {}
    override fun startDownload(downloadedPhotos: JSONArray) {}
    override fun itemClicked(model: TalentFollowersFragmentModel.FollowersModel) {}
    override fun setFollowed(isFollowed: Boolean, shouldShow: Boolean) {}
}
