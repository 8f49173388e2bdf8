/*
 * Holds one talent's profile, live-broadcast and list data, filled from JSON API responses, and
 * writes login and point values into the app's preferences manager. Most parse methods read the
 * "response" object, call parseTalentCommon to refresh the shared header fields (cover, names,
 * follow counts, live event), then replace one JSONArray, using an empty array when the key is
 * missing. String properties keep the raw value and normalize it when read: empty or the literal
 * text "null" reads as "", and some getters add units, brackets or a placeholder. Each parse
 * overwrites fields on this same instance, so the last response parsed decides the shared fields.
 */
package air.vjsol.macheV.live.Model.Menu.ProfileTalent

import air.vjsol.macheV.live.MainApplication
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class TalentModel {
    /**
     * Set to true when common_info holds an on_live object, the same test that sets hasSchedule.
     */
    var showOnLive: Boolean = false
    //profile info
    var talentImageUrl = ""
        get() = if (field.isEmpty()) "notempty" else field
    /**
     * Unlike its neighbours, this has no getter, so a raw "null" text is returned as is.
     */
    var talentId = ""
    /**
     * The pattern used by most string fields below: the raw value is stored as given and the
     * getter turns "" or the text "null" into "".
     */
    var talentName = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var talentCode = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var twitterName = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var furiganaName = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var blogUrl = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var nickName = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var catchPhase = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var prefecture = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    /**
     * Appends the unit only to real values, so "160" reads "160cm" and an empty value stays ""
     * with no bare "cm".
     */
    var height = ""
        get() = if (field.isEmpty() || field == "null") "" else field + "cm"

    var shoeSize = ""
        get() = if (field.isEmpty() || field == "null") "" else field + "cm"

    var clothesSize = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    /**
     * Upper-cases with Locale.ENGLISH so device locale rules cannot change the letters, e.g. "ab"
     * reads "AB型".
     */
    var bloodType = ""
        get() = if (field.isEmpty() || field == "null") "" else field.toUpperCase(Locale.ENGLISH) + "型"

    var birthday = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var skill = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var hobby = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var officialUrl = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var career = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    /**
     * Already assembled by composeVitalStats, so the getter only guards against empty or "null".
     */
    var vitalStats = ""
        get() = if (field.isEmpty() || field == "null") "" else field


    //live info
    var age = ""
        get() = if (field.isEmpty() || field == "null") "" else "(" + field + ")"

    var liveEventName = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveEventCode = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveBroadcast = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveBroadcastStart = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveBroadcastEnd = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveBroadcastChargeType = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveSpendPoints = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveChargeIntervalMinute = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    /**
     * Never reads as empty: "" or "null" become the placeholder "notempty".
     */
    var liveImageUrl = ""
        get() = if (field.isEmpty() || field == "null") "notempty" else field

    /**
     * parseTalentCommon defaults this and liveVebId to "0" when the key is absent, so the getter
     * returns "0", not "".
     */
    var liveVcrId = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    var liveVebId = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    //common info
    var coverPhotoUrl: String = ""
        get() = if (field.isEmpty()) "notempty" else field

    /**
     * Tracks whether the last common_info had an on_live object; it is not touched when
     * common_info itself is missing.
     */
    var hasSchedule: Boolean = false

    /**
     * True unless the raw twitter_screen_name is exactly "null", so a missing key gives true while
     * twitterName reads "".
     */
    var showTwitter: Boolean = false

    var showBlog: Boolean = false

    var isFollowed: Boolean = false

    var comment = ""
        get() = if (field.isEmpty() || field == "null") "" else field

    /**
     * Set only by parseSaveRecommendationComment.
     */
    var isCommentSaved: Boolean = false

    //others info
    var talentFollowers: JSONArray = JSONArray()

    /**
     * Each list is replaced as a whole by its own parse method and is never null.
     */
    var participatingEvents: JSONArray = JSONArray()

    var awardsHistory: JSONArray = JSONArray()

    var talentGalleries: JSONArray = JSONArray()

    var recommendations: JSONArray = JSONArray()

    var relatedTalents: JSONArray = JSONArray()

    var downloadEvents: JSONArray = JSONArray()

    var downloadedPhotos: JSONArray = JSONArray()



    /**
     * Display text from formatUserCount, e.g. "0", "999" or "12K", not a number to compute with.
     */
    var followerCount: String = "0"
    var followedCount: String = "0"

    /**
     * Refreshes the header through parseTalentCommon, then the profile block and award history; a
     * missing "response" leaves every field unchanged.
     */
    fun parseProfileResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)

            // Without basic_information the previous profile values stay as they were.
            val basicObject = response.optJSONObject("basic_information")
            if (basicObject != null) {
                nickName = basicObject.optString("nickname")
                catchPhase = basicObject.optString("catchphrase")
                prefecture = basicObject.optString("prefectures")
                height = basicObject.optString("height")
                shoeSize = basicObject.optString("shoe_size")
                clothesSize = basicObject.optString("clothes_size")
                bloodType = basicObject.optString("blood_type")
                birthday = basicObject.optString("birthday")
                // Stored raw; the age getter wraps it, so "24" reads "(24)".
                age = basicObject.optString("age")
                skill = basicObject.optString("special_skill")
                hobby = basicObject.optString("hobby")
                officialUrl = basicObject.optString("official_url")
                career = basicObject.optString("career")
                vitalStats = composeVitalStats(basicObject.optString("bust", "") ?: "",
                        basicObject.optString("cup", "") ?: "",
                        basicObject.optString("waist", "") ?: "",
                        basicObject.optString("hip", "") ?: "")
            }

            val awards = response.optJSONArray("award_history")
            // A missing award_history clears the old list instead of keeping it.
            awardsHistory = awards ?: JSONArray()
        }
    }

    /**
     * Fills the fields every profile screen shares, from common_info and its nested talent_common.
     */
    private fun parseTalentCommon(response: JSONObject){
        val commonInfo = response.optJSONObject("common_info")
        var commonResponse: JSONObject? = null
        if (commonInfo != null){
            commonResponse = commonInfo.optJSONObject("talent_common")
            // If common_info exists but lacks talent_common, an empty object is used, so the
            // header fields below are overwritten with "" and earlier values are cleared; if
            // common_info is missing, commonResponse stays null and they keep their old values.
            if (commonResponse == null)
                commonResponse = JSONObject()

            isFollowed = commonInfo.optBoolean("is_followed", false)
            // Missing counts default to 0.0 and so read "0".
            followerCount = formatUserCount(commonInfo.optDouble("follower_count", 0.0))
            followedCount = formatUserCount(commonInfo.optDouble("followed_count", 0.0))

            showOnLive = commonInfo.optJSONObject("on_live") != null

            val onLive = commonInfo.optJSONObject("on_live")
            hasSchedule = onLive != null
            // Without on_live, the live fields keep the values of an earlier response; only
            // showOnLive and hasSchedule turn false.
            if (onLive != null) {
                liveVcrId = onLive.optString("chat_room_id", "0")
                liveVebId = onLive.optString("variety_event_broadcast_id", "0")
                liveEventName = onLive.optString("event_name")
                liveEventCode = onLive.optString("event_code")
                liveBroadcast = onLive.optString("broadcast")
                liveBroadcastStart = onLive.optString("broadcast_start")
                liveBroadcastEnd = onLive.optString("broadcast_end")
                liveBroadcastChargeType = onLive.optString("charge_type")
                liveSpendPoints = onLive.optString("spend_point")
                liveChargeIntervalMinute = onLive.optString("charge_interval_minute")
                liveImageUrl = onLive.optString("event_img_url")
            }
        }


        if (commonResponse != null) {
            coverPhotoUrl = commonResponse.optString("cover_image_url")
            talentImageUrl = commonResponse.optString("talent_image_url")
            talentId = commonResponse.optString("talent_id")
            talentName = commonResponse.optString("talent_name")
            talentCode = commonResponse.optString("talent_code")

            furiganaName = commonResponse.optString("name_furigana")
            twitterName = commonResponse.optString("twitter_screen_name")
            // Reads the raw value, not the twitterName getter, since that getter already hides
            // "null".
            showTwitter = commonResponse.optString("twitter_screen_name") != "null"
            showBlog = commonResponse.optString("blog_url") != "null"
            blogUrl = commonResponse.optString("blog_url")
            comment = commonResponse.optString("comment")
        }
    }

    /**
     * Refreshes the header and replaces the gallery list.
     */
    fun parseGalleryResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val galleries = response.optJSONArray("talent_galleries")
            talentGalleries = galleries ?: JSONArray()
        }
    }

    /**
     * Joins the four measurements into one line, e.g. "85", "d", "58", "86" gives "B 85 (D) / W 58
     * / H 86". Only when all four are blank is "" returned; otherwise each label and the cup
     * brackets appear even if their value is blank.
     */
    private fun composeVitalStats(bust0: String, cup0: String, waist0: String, hip0: String): String {
        var bust = bust0
        var cup = cup0
        var waist = waist0
        var hip = hip0

        // The text "null" counts as a missing value here, as in the getters.
        if (bust == "null") bust = ""
        if (cup == "null") cup = ""
        if (waist == "null") waist = ""
        if (hip == "null") hip = ""

        if (bust.isEmpty() && cup.isEmpty() && waist.isEmpty() && hip.isEmpty()) {
            return ""
        }

        var stats = "B " + bust
        stats += " (" + cup.toUpperCase(Locale.ENGLISH) + ") "
        if (stats != "") stats += "/ "
        stats += "W " + waist
        if (stats != "") stats += " / "
        stats += "H " + hip
        return stats
    }

    /**
     * Shortens counts of a thousand or more by flooring to whole thousands: 1500 gives "1K" and
     * 12345 gives "12K". Smaller values are truncated, so 999.9 gives "999".
     */
    private fun formatUserCount(count: Double): String {
        val thousand = count / 1000.0
        return if (thousand >= 1)
            "${Math.floor(thousand).toInt()}K"
        else{
            count.toInt().toString()
        }
    }

    /**
     * Refreshes the header and replaces the follower list.
     */
    fun parseTalentFollowersResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val followersList = response.optJSONArray("followers_list")
            talentFollowers = followersList ?: JSONArray()
        }
    }

    /**
     * Refreshes the header and replaces the participating events list.
     */
    fun parseParticipatedResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val participatedList = response.optJSONArray("participating_events")
            participatingEvents = participatedList ?: JSONArray()
        }
    }

    /**
     * Refreshes the header and replaces the recommendations with comment_list.
     */
    fun parseRecommendationResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val recommendList = response.optJSONArray("comment_list")
            recommendations = recommendList ?: JSONArray()
        }
    }

    /**
     * Any response object counts as saved, whatever it holds; the header fields are not refreshed
     * here.
     */
    fun parseSaveRecommendationComment(result: JSONObject) {
        val response = result.optJSONObject("response")
        isCommentSaved = response != null
    }

    /**
     * Refreshes the header and replaces the related talents list.
     */
    fun parseRelatedTalentsResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val talentsList = response.optJSONArray("related_talents")
            relatedTalents = talentsList ?: JSONArray()
        }
    }

    /**
     * Refreshes the header and replaces the list of events offering downloads.
     */
    fun parseDownloadableResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            parseTalentCommon(response)
            val events = response.optJSONArray("events")
            downloadEvents = events ?: JSONArray()
        }
    }

    /**
     * Does not refresh the header fields. The remaining points are stored only when the key is
     * present, so a missing key does not overwrite them with optLong's default of 0.
     */
    fun parseDownloadPurchaseResult(result: JSONObject) {
        val response = result.optJSONObject("response")
        if (response != null) {
            if (response.has("male_member_point_remain")) MainApplication.preferencesManager.setPointRemain(response.optLong("male_member_point_remain"))
            val photos = response.optJSONArray("photos")
            downloadedPhotos = photos ?: JSONArray()
        }
    }

    /**
     * Reads login_info from the top level, not from "response". Missing keys are written as false,
     * "" or 0, replacing the stored values.
     */
    fun parseUpdatedInfo(result: JSONObject) {
        result.optJSONObject("login_info")?.let {
            MainApplication.preferencesManager.setMinorTalent(it.optBoolean("is_minor_talent"))
            MainApplication.preferencesManager.setName(it.optString("name"))
            MainApplication.preferencesManager.setSmileRemain(it.optLong("smiles"))
            MainApplication.preferencesManager.setPointRemain(it.optLong("points"))
            MainApplication.preferencesManager.setImageId(it.optString("img_url"))
            MainApplication.preferencesManager.setMaxSmiles(it.optBoolean("is_max_smiles"))
            MainApplication.preferencesManager.setMinorTalent(it.optBoolean("is_minor_talent"))
            MainApplication.preferencesManager.setIsUserImageUnderReview(it.optInt("is_img_pending") == 1)

            // Talent-only fields are written only when the stored preferences mark the user as a
            // talent.
            if (MainApplication.preferencesManager.isTalent) {
                MainApplication.preferencesManager.setTalentImage(it.optString("talent_img_url"))
                MainApplication.preferencesManager.setTalentName(it.optString("talent_name"))
                MainApplication.preferencesManager.setIsTalentImageUnderReview(it.optInt("is_talent_img_pending") == 1)
                // The current talent image is replaced only when isTalentImageUnderReview, written
                // just above from is_talent_img_pending, reads false.
                if (!MainApplication.preferencesManager.isTalentImageUnderReview) {
                    MainApplication.preferencesManager.setCurrentTalentImage(it.optString("talent_img_url"))
                }
            }
        }
    }
}
