/*
 * Builds the gifting management history list from a paged server response, and keeps the raw
 * per-room gifting array from a second call. On each page, res.broadcast_history holds a not_yet
 * array and a complete array. Not-yet entries come first and completed ones follow, in a new list
 * that replaces the previous one. The state carried across pages (firstOld and hasNotYet) assumes
 * that page 1 is parsed before any later page.
 */
package air.vjsol.macheV.live.Model.Menu

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GiftingManagementModel {
    var success = false
    var list = ArrayList<BroadcastHistoryModel>()
    var notYetCount = 0
    var hasNotYet = false
    var detailNotYetCount = 0

    // ギフティング一括処理
    var giftingArray: JSONArray = JSONArray()

    /**
     * Stays true until the first completed entry, or the placeholder for an empty complete array,
     * has been marked, so only one row across all pages gets isFirstCompleted.
     */
    var firstOld = true

    fun parseBroadcastHistory(result: JSONObject, page: Int)
    {
        if (page == 1) firstOld = true
        success = result.optBoolean("success")
        if (success && result.has("res"))
        {
            result.optJSONObject("res")?.apply {
                optJSONObject("broadcast_history")?.apply {
                    list = createList(this, page)
                }
            }
        }
    }
    private fun createList(broadcastHistory: JSONObject, page: Int): ArrayList<BroadcastHistoryModel> {
        val list = ArrayList<BroadcastHistoryModel>()
        val notYetArray = broadcastHistory.optJSONArray("not_yet") ?: JSONArray()
        // On later pages an empty not_yet array leaves hasNotYet as it was; only page 1 can clear
        // it.
        if (notYetArray.length() > 0) hasNotYet = true else if(page == 1 && notYetArray.length() < 1) hasNotYet = false

        // 未付与の履歴
        for (i in 0 until notYetArray.length())
        {
            // ブロードキャスト履歴の履歴
            notYetArray.optJSONObject(i).apply {
                val data = BroadcastHistoryModel()
                data.id = optString("variety_chat_room_id") // 対戦id
                data.broadcastId = optString("variety_event_broadcast_id")
                data.type = optString("type")
                data.name = optString("name") // 対戦名
                data.date = optString("room_started") // 対戦日
                data.opened = optString("read_flag") == "1"
                data.badgeCount = optString("badge_count") // 未付与数
                data.isCompleted = false
                list.add(data)
            }
        }
        // Counts only this page's not-yet entries, not a running total.
        notYetCount = notYetArray.length()

        val completeArray = broadcastHistory.optJSONArray("complete") ?: JSONArray()

        // 付与済みの履歴
        for (i in 0 until completeArray.length())
        {
            // ブロードキャスト履歴の履歴
            completeArray.optJSONObject(i).apply {
                val data = BroadcastHistoryModel()
                data.id = optString("variety_chat_room_id") // 対戦id
                data.broadcastId = optString("variety_event_broadcast_id")
                data.type = optString("type")
                data.name = optString("name") // 対戦名
                data.date = optString("room_started") // 対戦日
                data.opened = optString("read_flag") == "1"
                data.isCompleted = true
                if (i == 0 && firstOld)
                {
                    data.isFirstCompleted = i == 0
                    firstOld = false
                }
                list.add(data)
            }
        }

        // 付与済のリストが無い場合
        if (completeArray.length() == 0 && page == 1)
        {
            // When page 1 has no completed entries, it gets an empty entry flagged
            // isFirstCompleted, so the list still has a first-completed marker row.
            val data = BroadcastHistoryModel()
            data.isFirstCompleted = true
            firstOld = false
            list.add(data)
        }

        return list
    }

    fun parseChatRoomGifting(result: JSONObject)
    {
        success = result.optBoolean("success")
        if (success && result.has("res")) {
            giftingArray = result.optJSONArray("res") ?: JSONArray()
        }

        // Read from the top level even when success is false, falling back to 0.
        detailNotYetCount = result.optInt("not_yet_count", 0)
    }
}
