/*
 * Holds a talent's profile fields and per-field review state, filled from server JSON.
 * parseTalentProfileData reads the "acct_info" object into URLs, name, intro and nine private
 * pending/approved/denied flags, and the three status getters reduce each trio of flags to one
 * word. getAlerts separately scans an "alert" array to set two badge flags. Each method leaves
 * fields untouched when its key is missing.
 */
package air.vjsol.macheV.live.Model.Menu

import org.json.JSONObject

class TalentEditProfileModel {

    var coverUrl = ""
    var imageUrl = ""
    var talentName = ""
    var selfIntro = ""

    private var isCoverPending = false
    private var isImagePending = false
    private var isNamePending = false

    private var isCoverApproved = false
    private var isImageApproved = false
    private var isNameApproved = false

    private var isCoverDenied = false
    private var isImageDenied = false
    private var isNameDenied = false

    var hasAnnouncement = false
    var hasGiftingManagement = false

    /**
     * Pending wins over approved, which wins over denied, and with all three false the status is
     * empty; for example, pending=false, approved=true, denied=true gives "approved". The getter
     * never reads the backing field, so assigning to this property has no visible effect.
     */
    var coverStatus: String = ""
        get() = if (isCoverPending) { "pending" } else if (isCoverApproved) { "approved" } else if (isCoverDenied) { "denied" } else { "" }

    var imageStatus: String = ""
        get() = if (isImagePending) { "pending" } else if (isImageApproved) { "approved" } else if (isImageDenied) { "denied" } else { "" }

    var nameStatus: String = ""
        get() = if (isNamePending) { "pending" } else if (isNameApproved) { "approved" } else if (isNameDenied) { "denied" } else { "" }


    fun parseTalentProfileData(result: JSONObject) {
        val acctInfo = result.optJSONObject("acct_info")
        if (acctInfo != null) {
            isCoverPending = acctInfo.optString("is_cover_pending") == "1"
            isCoverApproved = acctInfo.optString("is_cover_approved") == "1"
            isCoverDenied = acctInfo.optString("is_cover_denied") == "1"

            isImagePending = acctInfo.optString("is_img_pending") == "1"
            isImageApproved = acctInfo.optString("is_img_approved") == "1"
            isImageDenied = acctInfo.optString("is_img_denied") == "1"

            isNamePending = acctInfo.optString("is_name_pending") == "1"
            isNameApproved = acctInfo.optString("is_name_approved") == "1"
            isNameDenied = acctInfo.optString("is_name_denied") == "1"

            coverUrl = acctInfo.optString("cover_url")
            imageUrl = acctInfo.optString("img_url")
            talentName = acctInfo.optString("name")
            selfIntro = acctInfo.optString("intro")
        }
    }

    fun getAlerts(result: JSONObject) {
        val array = result.optJSONArray("alert")
        if (array != null) {
            // The results are gathered in locals and written after the loop, so both flags drop
            // back to false when the array exists but lacks the matching entry.
            var hasMailBox = false
            var hasGiftingManagement = false
            for (i in 0 until array.length()) {
                // The raw element is compared with a string, so only string elements equal to
                // "mailbox_talent" match; a match sets hasAnnouncement.
                if (array.get(i) == "mailbox_talent") {
                    hasMailBox = true
                }
                if (array.get(i) == "gifting_management") {
                    hasGiftingManagement = true
                }
            }
            this.hasAnnouncement = hasMailBox
            this.hasGiftingManagement = hasGiftingManagement
        }
    }

}
