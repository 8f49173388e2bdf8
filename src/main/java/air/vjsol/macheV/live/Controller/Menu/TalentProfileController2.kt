/*
 * Loads the data for a talent's profile screen through the app's shared Volley helper and passes
 * each result to a TalentProfileListener. Every response is parsed into one shared TalentModel,
 * and the listener receives the matching field of that model rather than the raw JSON.
 * requestTalentProfile comes first: after the profile is parsed, it takes the model's talentId and
 * starts the gallery, participated-events, related-talents and downloadable-photos requests. Two
 * done flags hold back setDynamicViews until both the profile and the events responses have been
 * parsed. The caller starts the follow, recommendation, comment, purchase and side-menu requests
 * separately.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper.VolleyRequestCallback

import io.repro.android.Repro

import org.json.JSONArray
import org.json.JSONObject

/**
 * talentId is a var because the profile response replaces it with the id the model parsed.
 * requestPurchasePhotos reads this field, not a parameter.
 */
class TalentProfileController2(private var talentId: String, private val listener: TalentProfileListener) {
    /**
     * Set true once the profile response is parsed. setDynamicViewCaller checks it together with
     * mIsDoneEvents.
     */
    private var mIsDoneMain: Boolean = false
    /**
     * Set true once the participated-events response is parsed. It is cleared at the start of each
     * events request.
     */
    private var mIsDoneEvents: Boolean = false
    /**
     * One model is shared by every callback, so each listener call reads whatever the latest parse
     * of that section left in it.
     */
    private val model: TalentModel = TalentModel()

    /**
     * Every method is called from a network success callback, with data the controller has already
     * parsed into its model.
     */
    interface TalentProfileListener {
        fun setDynamicViews(model: TalentModel)
        fun setGallery(talentGalleries: JSONArray)
        fun setFollowersData(talentFollowers: JSONArray, page: Int)
        fun setParticipatedData(participatingEvents: JSONArray)
        fun setRelatedTalents(relatedTalents: JSONArray)
        fun setFollowed(isFollowed : Boolean, shouldShow: Boolean)
        fun setRecommendationData(recommendations: JSONArray)
        fun recommendationCommentSaved(commentSaved : Boolean)
        fun recommendationCommentDeleted(commentSaved: Boolean)
        fun setDownloadEvents(downloadEvents: JSONArray)
        fun startDownload(downloadedPhotos :JSONArray)
    }

    /**
     * Dynamic views need both the main profile and participated events parsed, so this fires only
     * once both flags are true. It is called from the profile and events callbacks.
     */
    private fun setDynamicViewCaller() {
        if (mIsDoneEvents && mIsDoneMain) {
            listener.setDynamicViews(model)
        }
    }

    fun requestTalentProfile() {
        mIsDoneMain = false
        val isMen = if (MainApplication.appData.isMens) "0" else "1"
        MainApplication.volleyRequestHelper.requestTalentProfile(talentId, isMen, object : VolleyRequestCallback {

            override fun finish(result: JSONObject) {
                model.parseProfileResult(result)
                // The follow-up requests below use the id from the response, not the id the
                // controller was built with.
                talentId = model.talentId
                mIsDoneMain = true
                setDynamicViewCaller()
                // These four requests start only after the profile succeeds, and each one reports
                // to the listener through its own callback.
                requestTalentGallery(talentId)
                requestParticipatedEvents(talentId)
                requestRelatedTalents(talentId)
                requestDownloadablePhotos(talentId)
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    private fun requestTalentGallery(talentId: String) {
        MainApplication.volleyRequestHelper.requestTalentGallery(talentId, object : VolleyRequestCallback {

            override fun finish(result: JSONObject) {
                model.parseGalleryResult(result)
                listener.setGallery(model.talentGalleries)
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    /**
     * page is passed back unchanged with the followers data, so the listener can tell which page
     * arrived.
     */
    fun requestTalentFollowers(talentId: String?, page: Int){
        val isMen = if (MainApplication.appData.isMens) "0" else "1"
        MainApplication.volleyRequestHelper.requestTalentFollowers(talentId, isMen, page, object :VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                model.parseTalentFollowersResult(result)
                listener.setFollowersData(model.talentFollowers, page)
            }

            override fun error(error_code: String, errorMessage: String) {
            }
        })
    }

    private fun requestParticipatedEvents(talentId: String) {
        // This is reset before the request, so the dynamic views wait for this response even if an
        // earlier one already set the flag.
        mIsDoneEvents = false
        MainApplication.volleyRequestHelper.requestTalentParticipatedEvents(talentId, 1, object : VolleyRequestCallback {

            override fun finish(result: JSONObject) {
                model.parseParticipatedResult(result)
                listener.setParticipatedData(model.participatingEvents)
                // The listener gets the events list before the flag is set, so setParticipatedData
                // always runs before any setDynamicViews that this response triggers.
                mIsDoneEvents = true
                setDynamicViewCaller()
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    private fun requestRelatedTalents(talentId: String) {
        MainApplication.volleyRequestHelper.requestRelatedTalents(talentId, object : VolleyRequestCallback {

            override fun finish(result: JSONObject) {
                model.parseRelatedTalentsResult(result)
                listener.setRelatedTalents(model.relatedTalents)
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    fun requestFollow(talentId : String) {
        MainApplication.volleyRequestHelper.followUnfollowTalent(talentId, object :VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                // If the key is missing, the value defaults to false. shouldShow is always true on
                // this path, and the tracking event is sent only when the talent is now followed.
                val isFollowed = result.optBoolean("is_followed",false)
                listener.setFollowed(isFollowed, true)
                if(isFollowed)
                    Repro.track("【タップ】フォロー")
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    fun requestRecommendationList(talentId: String) {
        val isMen = if (MainApplication.appData.isMens) "0" else "1"
        MainApplication.volleyRequestHelper.requestRecommendations(talentId,isMen, object :VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                model.parseRecommendationResult(result)
                listener.setRecommendationData(model.recommendations)
            }

            override fun error(error_code: String, errorMessage: String) {
            }
        })
    }

    fun saveRecommendationComment(commentId : String, comment : String, talentId: String){
        MainApplication.volleyRequestHelper.saveRecommendationComment(commentId,comment, talentId,object : VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                model.parseSaveRecommendationComment(result)
                listener.recommendationCommentSaved(model.isCommentSaved)
            }

            override fun error(error_code: String, errorMessage: String) {
            }
        })
    }

    fun deleteRecommendationComment(commentId: String, talentId: String){
        MainApplication.volleyRequestHelper.deleteRecommendationComment(commentId,talentId, object : VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                // Delete responses go through the same parser as saves, so the value reported is
                // the model's isCommentSaved flag.
                model.parseSaveRecommendationComment(result)
                listener.recommendationCommentDeleted(model.isCommentSaved)
            }

            override fun error(error_code: String, errorMessage: String) {
            }

        })
    }

    private fun requestDownloadablePhotos(talentId: String) {
        val isMen = if (MainApplication.appData.isMens) "0" else "1"
        MainApplication.volleyRequestHelper.requestDownloadablePhotos(talentId, isMen, object : VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                model.parseDownloadableResult(result)
                listener.setDownloadEvents(model.downloadEvents)
            }

            override fun error(error_code: String, errorMessage: String) {
                // On failure, the listener still receives the model's current downloadEvents,
                // which is whatever was last parsed or the model's starting value.
                listener.setDownloadEvents(model.downloadEvents)
            }
        })
    }

    fun requestRedownloadphoto(item: ProfileFragmentModel.DownloadImage) {
        val photoArr = JSONArray()
        // A re-download sends a one-element array with only this image id through the purchase
        // endpoint.
        photoArr.put(item.imageId)
        MainApplication.volleyRequestHelper.requestPurchasePhotos(photoArr, object : VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                model.parseDownloadPurchaseResult(result)
                listener.startDownload(model.downloadedPhotos)
            }

            override fun error(error_code: String, errorMessage: String) {
            }

        })
    }

    fun requestPurchasePhotos(item: ProfileFragmentModel.EventsDownload){
        val photoArr = JSONArray()
        for(photo in item.photos){
            // Only photos that are selected and not footers are sent. If none qualify, an empty
            // array is still posted.
            if(photo.isSelected && !photo.isFooter){
                photoArr.put(photo.imageId)
            }
        }
        MainApplication.volleyRequestHelper.requestPurchasePhotos(photoArr, object : VolleyRequestCallback{
            override fun finish(result: JSONObject) {
                // This starts a fresh downloadable-photos request for the field talentId. Its
                // result comes back through its own callback, separate from the startDownload call
                // below.
                requestDownloadablePhotos(talentId)
                model.parseDownloadPurchaseResult(result)
                listener.startDownload(model.downloadedPhotos)
            }

            override fun error(error_code: String, errorMessage: String) {
            }

        })
    }

    fun getUpdatedSideMenu() {
        // Guests skip the request entirely. When it does run, the result is only parsed into the
        // model and nothing is sent to the listener.
        if (!MainApplication.preferencesManager.isUserLoggedIn) return
        MainApplication.volleyRequestHelper.getUpdatedSideMenu(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseUpdatedInfo(result)
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }
}
