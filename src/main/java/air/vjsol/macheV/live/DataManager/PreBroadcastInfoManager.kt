/*
 * Loads the pre-broadcast settings through VolleyRequestHelper and parses the events and room
 * backgrounds into this object's lists. It then mirrors them, with the last used background, into
 * Singleton before calling Callback.finish, so readers of Singleton see the new data by the time
 * finish runs. callStartBroadcast is a thin wrapper that forwards the start request and reduces
 * its outcome to RoomCallback. Both methods report through callbacks rather than return values.
 */
package air.vjsol.macheV.live.DataManager

import air.vjsol.macheV.live.Model.Broadcaster.PrepBackground
import air.vjsol.macheV.live.Model.Broadcaster.PrepEvent
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import android.os.Bundle

import org.json.JSONArray
import org.json.JSONObject

class PreBroadcastInfoManager {
    var lastId: String = ""
    var lastUrl: String = ""
    var isDeletable: Boolean = false
    var allowPortrait: Boolean = false

    var bgList: ArrayList<PrepBackground> = ArrayList()
    var eventList: ArrayList<PrepEvent> = ArrayList()

    fun broadcastInfo(helper: VolleyRequestHelper, callback: Callback) {
        helper.getBroadcastInfo(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                // A null result prints as "null", not "{}", so it passes both checks. The
                // null-safe reads below then leave the lists empty and allowPortrait false, and
                // finish is still called.
                if (result.toString() == "{}") {
                    callback.error()
                    return
                }
                // Only the value 1 forces logout; any other value continues parsing.
                if (result != null && result.has("is_force_logout") && result.optInt("is_force_logout") == 1) {
                    callback.error(true)
                    return
                }
                val eventsJsonArray: JSONArray? = result?.optJSONArray("events")
                val roomBGsJsonArray: JSONArray? = result?.optJSONArray("room_bgs")
                // A missing key, a JSON null or a non-object value leaves lastRoomBg null.
                val lastRoomBg: JSONObject? = if (result?.opt("last_room_bg_used") is JSONObject) {
                    result.getJSONObject("last_room_bg_used")
                } else {
                    null
                }

                // Read on every call, so a missing key resets it to false.
                allowPortrait = result != null && result.optBoolean("allow_portrait", false)

                // Both the local and Singleton lists are emptied first, so repeated calls replace
                // entries rather than append them.
                eventList.clear()
                bgList.clear()
                Singleton.listOfBackgrounds.clear()
                Singleton.listOfEvents.clear()
                if (eventsJsonArray != null) {
                    var i = 0
                    while (i < eventsJsonArray.length()) {
                        // An element that is not a JSON object makes this cast throw out of
                        // finish, leaving the lists partly filled.
                        val jsonObject = eventsJsonArray.get(i) as JSONObject
                        val e = PrepEvent()
                        e.id = jsonObject.optString("id")
                        e.name = jsonObject.optString("name")
                        e.url = jsonObject.optString("img_url")
                        e.varEventPerformerId = jsonObject.optString("variety_event_performer_id")
                        e.canDoFree = jsonObject.optBoolean("can_do_free")
                        e.canDoOfficial = jsonObject.optBoolean("can_do_official")

                        // Both broadcast ids are set only when both keys exist; otherwise they
                        // keep PrepEvent's defaults.
                        if (jsonObject.has("variety_event_broadcast_id") && jsonObject.has("variety_event_broadcast_performer_id")) {
                            e.varEventBroadcastId = jsonObject.optString("variety_event_broadcast_id")
                            e.varEventBroadcastPerfomerId = jsonObject.optString("variety_event_broadcast_performer_id")
                        }
                        eventList.add(e)
                        i++
                    }
                }
                if (roomBGsJsonArray != null) {
                    var i = 0
                    while (i < roomBGsJsonArray.length()) {
                        val jsonObject = roomBGsJsonArray.get(i) as JSONObject
                        val e = PrepBackground()
                        e.id = jsonObject.optString("id")
                        e.url = jsonObject.optString("url")
                        e.deletable = jsonObject.optBoolean("deletable")
                        bgList.add(e)
                        i++
                    }
                }
                // Without a last background, lastId, lastUrl, isDeletable and
                // Singleton.isAllowPortrait keep the values from an earlier call, and those are
                // copied to Singleton below.
                if (lastRoomBg != null) {
                    lastId = lastRoomBg.optString("id")
                    lastUrl = lastRoomBg.optString("url")
                    isDeletable = lastRoomBg.optBoolean("deletable")

                    Singleton.isAllowPortrait = result != null && result.optBoolean("allow_portrait", false)
                }
                Singleton.id = lastId
                Singleton.url = lastUrl
                Singleton.deletable = isDeletable

                Singleton.listOfBackgrounds.addAll(bgList)
                Singleton.listOfEvents.addAll(eventList)
                // Singleton.index ends as the position of the last background whose URL equals
                // lastUrl; for example, URLs [a, b, a] with lastUrl a give 2. With no match, it
                // keeps its earlier value.
                if (lastId.isNotEmpty()) {
                    var i = 0
                    for (it in bgList) {
                        if (lastUrl == bgList[i].url) {
                            Singleton.index = i
                        }
                        i++
                    }
                }
                callback.finish()
            }

            override fun error(error_code: String?, errorMessage: String?) {
                callback.error()
            }
        })
    }

    fun callStartBroadcast(bundle: Bundle, helper: VolleyRequestHelper, callback: RoomCallback) {
        helper.startBroadcastApi(bundle, object : VolleyRequestHelper.VolleyRequestCallback {
            // A null result is reported like a request error.
            override fun finish(result: JSONObject?) {
                if (result != null) {
                    callback.finish(result)
                } else {
                    callback.error()
                }
            }

            // The error code and message are dropped, so callers cannot tell a failed request from
            // a null result.
            override fun error(error_code: String?, errorMessage: String?) {
                callback.error()
            }

        })
    }

    interface Callback {
        fun finish()
        /**
         * Only the force logout path passes true; every other failure uses the default false.
         */
        fun error(isForceLogout : Boolean = false)
    }

    interface RoomCallback {
        /**
         * Receives the raw start-broadcast response unparsed.
         */
        fun finish(obj : JSONObject)
        fun error()
    }
}
