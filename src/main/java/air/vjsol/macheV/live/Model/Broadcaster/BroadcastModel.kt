/*
 * Holds the state of one live broadcast, filled from a Bundle and from JSON payloads.
 * parseStartBroadcastresult reads the start response once, splitting the stream URL and settling
 * an optional same-day start time. parseHeartbeat then updates the viewer count and warnings on
 * each heartbeat. parseRankingData adds incoming points to talentRanking in place until
 * rankingDisplayEnd passes, and parseNewRankingEnd can move that end time. vecId and smileValue,
 * set during start, decide which ranking updates apply and how they are weighted.
 */
package air.vjsol.macheV.live.Model.Broadcaster

import air.vjsol.macheV.live.Utility.Utility

import android.os.Bundle

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONObject

class BroadcastModel {
    var vrcId: String = ""
    var isRadio = false
    var roomBgUrl: String = ""
    var radioImgUrl: String = ""
    var streamHost: String = ""
    var port = 0
    var streamName: String = ""
    var applicationName: String = ""
    var eventName: String = ""
    var deviceDenied = false
    var userCount: String = 0.toString()
    var userCountInt: Int = 0
    var curfew15 = false
    var curfew18 = false
    var canCallReview = false
    var chatLogs: JSONArray? = JSONArray()
    var shouldContinue = false
    var vebId: String = ""
    var endReason: String = ""
    /**
     * Milliseconds between heartbeats; parseStartResult overwrites it from the response's value in
     * seconds.
     */
    var heartbeatInterval: Long = 20000
    var socketProtocol: String = ""
    var vecId: String = ""
    var veId: String = ""
    var vepId: String = ""
    var vebpId: String = ""
    var isMuted = false
    var talentRanking = JSONArray()
    var talentMemo: String = ""
    var hasStartTime = false
    /**
     * Stays null unless the start response gives a start time that is still ahead today in Tokyo
     * time.
     */
    var startCalendar: Calendar? = null
    var rankingDisplayEnd: String = ""
    var ended = false
    /**
     * Multiplier for points whose vmi is "109"; a response value of 150 gives 1.5.
     */
    private var smileValue = 100f

    fun parseStartBroadcastresult(bundle: Bundle) {
        // The "start" entry must hold JSON text; an absent key yields an empty string, which the
        // JSONObject constructor rejects with JSONException.
        parseStartResult(JSONObject(bundle.getString("start") ?: ""))
        veId = bundle.getString("varEventId") ?: ""
        vepId = bundle.getString("varEventPerformerId") ?: ""
        vebId = bundle.getString("varEventBroadcastId") ?: ""
        vebpId = bundle.getString("varEventBroadcastPerformerId") ?: ""
        // getInt returns 0 for an absent key, so isMuted stays false in that case.
        isMuted = bundle.getInt("isMuted") == 1
    }

    @Throws(ParseException::class)
    private fun parseStartResult(responseData: JSONObject) {
        vrcId = responseData.optString("vcr_id")
        isRadio = responseData.optBoolean("is_radio")
        roomBgUrl = responseData.optString("room_bg_url")
        radioImgUrl = responseData.optString("radio_img_url")
        parseVideoUrl(responseData.optString("stream_url"))
        streamName = responseData.optString("stream_name")
        // The literal text "null" is stored as an empty memo.
        talentMemo = if (responseData.optString("talent_memo") == "null") "" else responseData.optString("talent_memo")
        eventName = responseData.optString("event_name")

        canCallReview = responseData.optBoolean("can_call_save_user_review_api")
        // The response is in seconds with a default of 20, so 20 becomes 20000 ms.
        heartbeatInterval = (responseData.optLong("heartbeat_interval", 20) * 1000)
        socketProtocol = responseData.optString("socket_protocol", "http")
        chatLogs = responseData.optJSONArray("chat_box_logs")
        talentRanking = responseData.optJSONArray("vcr_talent_ranking") ?: JSONArray()
        vecId = responseData.optString("vec_id", "")
        smileValue = responseData.optInt("vec_smile_point_effect", 100) / 100f
        hasStartTime = responseData.optString("vcr_start_time")
                .isNotBlank()
        rankingDisplayEnd = responseData.optString("talent_ranking_display_end")
        if (hasStartTime) {
            // Formats only the date part of now, with a trailing space, so the time-only start
            // value can be appended to it.
            var dateFormat = SimpleDateFormat("yyyy-M-d ", Locale.JAPAN)
            dateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
            val currentDate = dateFormat.format(Date())
            val startTime = responseData.optString("vcr_start_time")
            dateFormat = SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.JAPAN)
            dateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
            // Today's date followed by a value such as "20:00:00" parses to 20:00 today, Tokyo
            // time.
            val date = dateFormat.parse("$currentDate$startTime")
            if (date != null) {
                // A start time already past today clears hasStartTime and leaves startCalendar
                // untouched.
                if (date < Date()) {
                    hasStartTime = false
                    return
                } else {
                    val c = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
                    c.time = date
                    startCalendar = c
                }
            }
        }

    }

    // true when the ranking display end time has already passed
    private fun compareDate(): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.JAPAN)
        dateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return try {
            // Formatting and then reparsing drops milliseconds, so now compares at second
            // precision; an unparseable end value counts as not passed, so updates continue.
            val now = dateFormat.parse(dateFormat.format(Date()))
            dateFormat.parse(rankingDisplayEnd)?.before(now) ?: false
        } catch (e: ParseException) {
            false
        }
    }

    private fun parseVideoUrl(streamUrl: String) {
        val index = streamUrl.replace("rtmp://", "")
        streamHost = index.substring(0, index.indexOf(":"))
        port = index.substring(index.indexOf(":") + 1, index.indexOf("/")).toInt()
        applicationName = index.substring(index.indexOf("/") + 1, index.length)
    }

    fun parseHeartbeat(result: JSONObject) {
        // continue defaults to true, so a heartbeat without it keeps the broadcast going.
        shouldContinue = result.optBoolean("continue", true)
        if (shouldContinue) {
            formatUserCount(result.optDouble("user_count", 0.0))
            curfew15 = result.optBoolean("curfew_warning_15", false)
            curfew18 = result.optBoolean("curfew_warning_18", false)
            deviceDenied = result.optBoolean("device_denied", false)
        } else {
            // When stopping, only endReason changes; counts and warnings keep their previous
            // values.
            endReason = result.optString("reason", "")
        }
    }

    /**
     * Truncates the count into userCountInt and shows thousands with a K, rounded down: 1500 gives
     * "1K" and 999 gives "999".
     */
    private fun formatUserCount(userCount: Double) {
        this.userCountInt = userCount.toInt()
        val floor = userCount / (1000)
        if (floor >= 1) {
            this.userCount = "${Math.floor(floor).toInt()}K"
        } else this.userCount = this.userCountInt.toString()
    }

    fun parseRankingData(data: JSONArray) {
        val shouldUpdate = compareDate()
        // Once the display end has passed, incoming points are ignored.
        if (shouldUpdate) return
        (0 until data.length()).mapNotNull { Pair(data.optJSONObject(it), it) }
                .forEach { (jsonObject, i) ->
                    if (vecId == jsonObject.optString("vec_id")) for (j in 0 until talentRanking.length()) {
                        val local = talentRanking.optJSONObject(j)
                        // Only entries carrying this broadcast's vecId are applied, and each goes
                        // to the first ranking row with the same talent_id.
                        if (jsonObject.optString("talent_id") == local.optString("talent_id")) {
                            var points = jsonObject.optInt("add_points") * 1.0f
                            if (jsonObject.optString("vmi") == "109") {
                                // For example, add_points 10 with a smileValue of 1.5 adds 15.
                                points *= smileValue
                            }
                            // Points accumulate as a double; a stored 100.0 plus 15 gives 115,
                            // which is floored and shown with a pt suffix.
                            val p = local.optDouble("points") + points
                            val pF = floor(p).toInt()
                            // Updates the shared talentRanking array in place.
                            talentRanking.optJSONObject(j).putOpt("points", p)
                            talentRanking.optJSONObject(j).putOpt("points_formatted", Utility.localeUSFormatter(pF.toString()) + "pt")
                            break
                        }
                    }
                }
    }

    fun parseNewRankingEnd(data: JSONObject) {
        //自分のvecIdの対象が来ているか
        if (data.optString("vec_id", "") != vecId) return
        // Replaces the end time read by compareDate, so later ranking updates stop or proceed
        // according to the new value.
        rankingDisplayEnd = data.optString("new_talent_ranking_display_end")
    }
}
