/*
 * Holds one viewer's state in a live broadcast room, filled from server JSON. parseJoinBroadcast
 * sets most fields on entry, parseHeartBeat refreshes mute, memo, reason and balances on each
 * heartbeat, and parseSendGift updates the balance after a gift. parseRankingData and
 * parseNewRankingEnd then adjust the talent ranking from pushed updates. Many getters treat the
 * literal text "null" or an empty value as absent and return a fallback instead. Parsing also
 * writes balances and account values into MainApplication.preferencesManager and appData. Ranking
 * updates depend on vecId, smileValue and talentRanking from the join response, so that response
 * must be parsed first.
 */
package air.vjsol.macheV.live.Model.Viewer2

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Utility.Utility
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

class ViewerModel {
    var price: String ="";
    /**
     * Kept as text; "1" is also the default the join parser uses when the charge interval key is
     * missing.
     */
    var minute : String = "1";

    //for join response
    var vrcId : String = ""
        get() = if (field != "null" && field != "") field else ""
    var talentMMId : String = ""
        get() = if (field != "null" && field != "") field else ""
    var vrcUserId : String = ""
        get() = if (field != "null" && field != "") field else ""
    /**
     * The login check runs on every read, so the same stored id reads as empty once the user is
     * logged in.
     */
    var vrcAnonUserId : String = ""
        get() = if (field != "null" && field != "" && !MainApplication.preferencesManager.isUserLoggedIn) field else ""
    var streamUrl : String  =""
    var talentImageUrl : String = ""
        get() = if (field != "null" && field != "") field else "https://images.example/default_profile.png"
    var talentName : String = ""
    var talentNameFurigana : String = ""
    var talentFollowerCount : String = ""
    var eventName : String = ""
    var bgImgUrl : String = ""
        get() = if (field != "null" && field != "") field else "notempty"
    var radioImgUrl : String = ""
        get() = if (field != "null" && field != "") field else "notempty"
    var defaultBg : String = ""
        get() = if (field != "null" && field != "") field else "notempty"
    var talentMemo : String = ""
        get() = if (field == "null")  "" else field
    var points : String = ""
    var smiles : String = ""
    var vebId : String = ""
        get() = if (field != "null" && field != "") field else ""
    /**
     * Milliseconds: 60 * 1000 / 3 = 20000, the same as the join parser's default of 20 seconds
     * times 1000.
     */
    var heartbeatInterval :Long = 60 * 1000 / 3
    /**
     * Nullable because optJSONArray yields null when chat_box_logs is missing or is not an array.
     */
    var chatLogs : JSONArray? = JSONArray()
    var shouldContinue :Boolean = true
    var isMuted : Boolean = false
    var reason : String = ""
    var hasReason : Boolean = false
    var bonusSmile50 : Boolean = false
    var nextLive : String = ""

    var twitterId : String = ""
    var twitterScreenName : String = ""
        get() = if (field == "null") "" else field
    var twitterToken : String = ""
        get() = if (field == "null") "" else field
    var twitterAccessTokenSecret : String = ""
        get() = if (field == "null") "" else field
    var twitterLinkBonus : Boolean = false
    var twitterImage : String = ""
        get() = if (field != "null" && field != "") field else "notempty"
    /**
     * Talent accounts always read false here, whatever value was stored.
     */
    var canReceiveTwitterPostSmile = false
        get() = if (MainApplication.preferencesManager.isTalent)  false else field

    var socketProtocol : String = ""
        get() = if (field != "null" && field != "") field else "http"
    var smileGifts : JSONArray = JSONArray()
    var pointGifts : JSONArray = JSONArray()
    var shippingGifts : JSONArray = JSONArray()
    var hasVideo : Boolean = false
    var deviceDenied : Boolean = false
    var isRadio : Boolean = false
    var canCallReview : Boolean = false
    var bonusSmiles : Boolean = false

    var hasStartTime : Boolean = false
    var startCalendar : Calendar? = null
    var isFollowed : Boolean = false
    var isSagawaDone : Boolean = false
    var isMinute : Boolean = false
    var isSuccess: Boolean = false
    var rankingDisplayEnd : String = ""
    var vecId : String = ""
    var talentRanking : JSONArray = JSONArray()


    var hideRanking : Boolean = false
    /**
     * Multiplier applied to some ranking point additions. It starts at 100f, but the join response
     * replaces it with a ratio, e.g. vec_smile_point_effect 150 gives 1.5.
     */
    private var smileValue : Float = 100f

    /**
     * A null result leaves every field untouched.
     */
    fun parseJoinBroadcast(result : JSONObject?) {
        if(result != null) {
            isSuccess         = result.optBoolean("is_success")
            hasReason         =result.has("reason")
            reason          = if(result.has("reason") && !isSuccess) result.optString("reason")  else ""
            if(!result.has("reason") && !isSuccess && result.has("error")) reason = result.optString("error")
            price           = result.optString("variety_event_broadcast_spend_point")
            minute          = result.optString("variety_event_broadcast_charge_interval_minute", "1")
            isRadio         = result.optBoolean("is_radio")
            vrcId           = result.optString("vcr_id")
            vrcUserId       = result.optString("vcr_user_id")
            vrcAnonUserId   = result.optString("vcr_anonymous_user_id", "")
            talentImageUrl  = result.optString("talent_img_url")
            talentName      = result.optString("talent_name")
            talentNameFurigana = result.optString("talent_name_furigana")
            talentFollowerCount = result.optString("talent_followers_count")
            isFollowed        = result.optBoolean("is_followed")
            isSagawaDone      =  result.optBoolean("done_sagawa_confirmation")
            canCallReview     = result.optBoolean("can_call_save_user_review_api")
            bonusSmiles       = result.optBoolean("bonus_smiles")
            talentMMId        = result.optString("talent_mm_id")
            rankingDisplayEnd = result.optString("talent_ranking_display_end")
            // Must run after rankingDisplayEnd is assigned, because compareDate reads that field;
            // a passed end time empties the ranking.
            hideRanking       = compareDate()
            talentRanking = if(hideRanking) JSONArray() else result.optJSONArray("vcr_talent_ranking") ?: JSONArray()
            vecId             = result.optString("vec_id", "")
            // Integer divided by 100f, so the default 100 becomes 1.0.
            smileValue        = result.optInt("vec_smile_point_effect", 100) / 100f

            // vcr_start_time holds only a time of day, so today's Tokyo date (pattern "yyyy-M-d "
            // with its trailing space) is prefixed, e.g. today + "19:30:00". If that moment has
            // already passed, hasStartTime turns false and startCalendar is left as it was.
            hasStartTime = !result.optString("vcr_start_time").isBlank()
            if(hasStartTime) {
                val sdf = SimpleDateFormat("yyyy-M-d ", Locale.JAPAN)
                sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
                val dateStr = sdf.format(Date())
                val start = result.optString("vcr_start_time")
                val sdf1 = SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.JAPAN)
                sdf1.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
                val date = sdf1.parse(dateStr + start)
                if(date != null){
                    if(date.compareTo(Date()) < 0) hasStartTime = false

                    if(hasStartTime) {
                        startCalendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
                        startCalendar!!.time = date
                    }
                }
            }

            // Success and failure responses carry the event name under different keys.
            eventName       =  if(isSuccess) result.optString("event_name") else result.optString("variety_event_name")
            bgImgUrl        = result.optString("room_bg_url")
            radioImgUrl     = result.optString("radio_img_url")
            defaultBg       = result.optString("default_bg")
            talentMemo      = result.optString("talent_memo")
            points          = result.optString("points")
            smiles          = result.optString("smiles")
            vebId           = result.optString("variety_event_broadcast_id", "")
            isMinute        = result.optBoolean("is_minute")
            // Seconds converted to milliseconds: a missing key gives 20 * 1000 = 20000.
            heartbeatInterval = result.optLong("heartbeat_interval", 20L) * 1000
            // Only the string "1" counts as muted; the value is mirrored into
            // MainApplication.appData.
            isMuted         = result.optString("is_muted") == "1"
            MainApplication.appData.isMuted = isMuted
            // Depends on isRadio, assigned earlier in this method, to choose the stream suffix.
            streamUrl       = parseVideoUrl(result.optString("stream_url"), result.optString("stream_name"))
            chatLogs        = result.optJSONArray("chat_box_logs")
            nextLive        = result.optString("next_live")
            socketProtocol  = result.optString("socket_protocol", "http")

            // Thousands separators are removed before toLong, e.g. "1,200" becomes 1200; an empty
            // string leaves the stored balance unchanged.
            if(result.has("smiles")){
                val smiles = result.optString("smiles").replace(",", "")
                if(smiles.isNotEmpty()) MainApplication.preferencesManager.smileRemain = smiles.toLong()
            }
            if(result.has("points")){
                val p = result.optString("points").replace(",", "")
                if(p.isNotEmpty()) MainApplication.preferencesManager.pointRemain = p.toLong()
            }

            val twt = result.optJSONObject("viewer_twitter_info")
            if(twt != null){
                twitterLinkBonus    = twt.optBoolean("bonus_smiles_100", false)
                twitterId           = twt.optString("twitter_id")
                twitterScreenName   = twt.optString("twitter_screen_name")
                twitterToken        = twt.optString("access_token")
                twitterAccessTokenSecret = twt.optString("access_token_secret")
                twitterImage        = twt.optString("profile_img_url")
                // Reads through the getters, so a literal "null" token or secret counts as blank
                // and the flag is forced to false.
                canReceiveTwitterPostSmile  = if(twitterToken.isBlank() || twitterAccessTokenSecret.isBlank()) false else twt.optBoolean("can_receive_twitter_post_smiles", false)

                // Copies the getter values into preferences, so twitterImage stores "notempty"
                // when no image URL was sent.
                MainApplication.preferencesManager.twitterImage      = twitterImage
                MainApplication.preferencesManager.accessToken       = twitterToken
                MainApplication.preferencesManager.accessTokenSecret = twitterAccessTokenSecret
            }

            val gifts = result.optJSONObject("giftings")
            if(gifts != null){
                // Missing arrays become empty ones, so these fields are never null.
                smileGifts = gifts.optJSONArray("smile_gifts") ?: JSONArray()
                pointGifts = gifts.optJSONArray("point_gifts") ?: JSONArray()
                shippingGifts = gifts.optJSONArray("shipping_gifts") ?: JSONArray()
            }
        }
    }

    // true once the ranking display end time (Tokyo time) has passed
    private fun compareDate() : Boolean{
        // The current time is formatted and parsed again, so both sides compare at one-second
        // precision in Tokyo time. An empty or unparseable end time yields false, which keeps the
        // ranking shown.
        val sdf = SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.JAPAN)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        try {
            val curObj = sdf.parse(sdf.format(Date()))
            val expObj = sdf.parse(rankingDisplayEnd)
            return expObj?.before(curObj) ?: false
        }catch (e: ParseException){
            return  false
        }
    }

    private fun parseVideoUrl(s:String, n:String): String{
        var name = n
        if(name.contains("mp4:")){
            name = name.replace("mp4:", "")
        }
        return if(isRadio) s + "/" + name + " live=1 buffer=1000" else s + "/" + name + "_aac live=1 buffer=1000"
    }

    /**
     * A missing continue flag keeps the session going. reason is overwritten on every heartbeat
     * and becomes empty when the key is absent.
     */
    fun parseHeartBeat(result: JSONObject){
        shouldContinue  = result.optBoolean("continue", true)
        talentMemo      = result.optString("talent_memo")
        isMuted         = result.optString("is_muted") == "1"
        hasReason       = result.has("reason")
        reason          = result.optString("reason")
        bonusSmile50    = result.optBoolean("bonus_smiles_50")
        deviceDenied    = result.optBoolean("device_denied", false)

        // Commas are stripped as in the join parser, and only non-empty values are written to
        // preferences.
        var p = result.optString("points").replace(",", "")
        if(p.isNotEmpty()) MainApplication.preferencesManager.pointRemain = p.toLong()
        var s = result.optString("smiles").replace(",", "")
        if(s.isNotEmpty()) MainApplication.preferencesManager.smileRemain = s.toLong()
    }

    /**
     * Returns the server's success flag. On success, remaining goes to the balance named by type,
     * and other types are ignored; optLong yields 0 when remaining is missing.
     */
    fun parseSendGift(result: JSONObject?) : Boolean{
        if(result != null){
            val success = result.optBoolean("is_success", false)
            if(success){
                val t = result.optString("type")
                val r = result.optLong("remaining")
                when(t){
                    "smile" -> MainApplication.preferencesManager.smileRemain = r
                    "point" -> MainApplication.preferencesManager.pointRemain = r
                }
            }

            return success
        }
        return false
    }

    fun parseRankingData(data: JSONArray) {
        // Re-checks the current rankingDisplayEnd on every call, so an end time extended by
        // parseNewRankingEnd lets updates continue.
        if(compareDate()) return

        for(i in 0 until data.length()){
            val obj = data.optJSONObject(i)
            // Entries for other vec_id values are skipped.
            if(vecId == obj.optString("vec_id")){
                for(j in 0 until talentRanking.length()){
                    val lo = talentRanking.optJSONObject(j)
                    if(obj.optString("talent_id") == lo.optString("talent_id")){
                        // add_points is scaled by smileValue only when vmi equals "109". For
                        // example, 10 with smileValue 1.5 adds 15, so 100.5 existing points become
                        // 115.5.
                        val p = (obj.optInt("add_points") * 1f).let {
                            if(obj.optString("vmi") == "109") smileValue * it else it
                        }
                        // The unrounded sum is stored so fractions keep adding up, while the
                        // display text uses the floor, e.g. 115.5 is shown from 115 with "pt"
                        // appended after Utility.localeUSFormatter.
                        val point = p + lo.optDouble("points")
                        val floorPoint = floor(point).toInt()
                        talentRanking.optJSONObject(j).let {
                            it.putOpt("points", point)
                            it.putOpt("points_formatted", Utility.localeUSFormatter(floorPoint.toString()) + "pt")
                        }
                        // Stops at the first matching talent, so each pushed entry changes at most
                        // one ranking row.
                        break
                    }
                }
            }
        }
    }

    /**
     * Changes the end time only for the matching vec_id; hideRanking is not recomputed here.
     */
    fun parseNewRankingEnd(data: JSONObject) {
        if(data.optString("vec_id", "") == vecId) rankingDisplayEnd = data.optString("new_talent_ranking_display_end")
    }
}
