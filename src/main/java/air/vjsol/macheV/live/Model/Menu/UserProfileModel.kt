/*
 * Reads a user's profile from the "acct_info" object of a server result into public fields,
 * including hair, skin and outer colors and three image review flags. status folds the flags into
 * one word, checking pending, then approved, then denied. When "acct_info" is missing, nothing
 * changes.
 */
package air.vjsol.macheV.live.Model.Menu

import org.json.JSONObject

class UserProfileModel {

    var imgUrl = ""
    var userName = ""
    var selfIntro = ""
    var hairColor = ""
    var skinColor = ""
    var outerColor = ""
    var isImgPending = false
    var isImgApproved = false
    var isImgDenied = false

    var status: String = ""
        get() = if (isImgPending) { "pending" } else if (isImgApproved) { "approved" } else if (isImgDenied) { "denied" } else { "" }

    fun parseUserProfileData(result: JSONObject) {
        val acctInfo = result.optJSONObject("acct_info")
        if (acctInfo != null) {
            // Each flag is true only when its value reads as "1".
            isImgPending = acctInfo.optString("is_img_pending") == "1"
            isImgApproved = acctInfo.optString("is_img_approved") == "1"
            isImgDenied = acctInfo.optString("is_img_denied") == "1"
            imgUrl = acctInfo.optString("img_url")
            userName = acctInfo.optString("name")
            selfIntro = acctInfo.optString("intro")
            hairColor = acctInfo.optString("hair_color")
            skinColor = acctInfo.optString("skin_color")
            outerColor = acctInfo.optString("outer_color")
        }
    }

}
