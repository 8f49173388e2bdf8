/*
 * Loads and saves the talent's profile: cover image, profile image, name and self-introduction. It
 * also fetches two side indicators, the event recruitment count and the announcement and gifting
 * alerts. Each request goes through the shared Volley helper and reports to its own listener
 * method. Profile and alert responses are parsed into one model instance first. A single
 * requestTalentEditProfile call leads to both setData and setRecruitingBadge.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.TalentEditProfileModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import org.json.JSONObject

class TalentEditProfileController(private val listener: TalentEditProfileController.TalentEditProfileListener) {


    private val model: TalentEditProfileModel = TalentEditProfileModel()


    fun requestTalentEditProfile() {
        // Issued before the profile request. The two callbacks call different listener methods and
        // neither reads the other's data.
        requestAccountDetails()
        MainApplication.volleyRequestHelper.requestTalentEditProfile(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseTalentProfileData(result)
                listener.setData(model.coverStatus, model.imageStatus, model.coverUrl, model.imageUrl, model.talentName, model.selfIntro)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    fun requestSaveTalentProfile(newCoverImageId: String, newImageId: String, newInfo: String) {
        MainApplication.volleyRequestHelper.requestSaveTalentProfile(newCoverImageId, newImageId, newInfo, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // A dialog is requested only when an image id is non-empty. For example, ("",
                // "img", text) gives true, while a text-only save ("", "", text) gives false.
                val showDialog = newCoverImageId.isNotEmpty() || newImageId.isNotEmpty()
                listener.dataSaved(showDialog)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    private fun requestAccountDetails() {
        val appData = MainApplication.appData
        // When isMens is true the value sent is "0"; otherwise it is "1".
        val gender = if (appData.isMens()) "0" else "1"
        MainApplication.volleyRequestHelper.getAccount(gender, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // A missing event_recruitment_count yields a badge of 0 rather than an exception.
                listener.setRecruitingBadge(result.optInt("event_recruitment_count", 0))
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })

    }

    fun getUpdatedSideMenu() {
        // When the user is not logged in, no request is made and setAlerts is not called.
        if (!MainApplication.preferencesManager.isUserLoggedIn()) {
            return
        }
        MainApplication.volleyRequestHelper.getUpdatedSideMenu(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // The model parses the alert flags first, and the listener reads hasAnnouncement
                // and hasGiftingManagement only after that.
                model.getAlerts(result)
                listener.setAlerts(model.hasAnnouncement, model.hasGiftingManagement)
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    interface TalentEditProfileListener {
        fun setData(coverStatus: String, imageStatus: String, coverUrl: String, imageUrl: String, talentName: String, selfIntro: String)
        fun dataSaved(showDialog: Boolean)
        fun setRecruitingBadge(badge: Int)
        fun setAlerts(hasAnnouncement: Boolean, hasGiftingManagement: Boolean)
    }
}
