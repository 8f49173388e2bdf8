/*
 * Turns server JSON responses into broadcast history entries and a raw user ranking array, using
 * the same class both as the parser holding the result and as the type of each list entry. Each
 * parse call first records the success flag and replaces list or userArray only when success is
 * true and a res key exists, so a failed response leaves the earlier data in place.
 */
package air.vjsol.macheV.live.Model.Menu

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class BroadcastHistoryModel
{
    var success = false
    var id = ""
        get() = if (field == "null") "" else field
    var broadcastId = ""
        get() = if (field == "null") "" else field
    var type = ""
        get() = if (field == "null") "" else field
    var name = ""
        get() = if (field == "null") "" else field
    var date = ""
        get() = if (field == "null") "" else field
    var badgeCount = "0"
        get() = if (field == "null") "0" else field
    // user ランキング
    var userArray: JSONArray = JSONArray()
    var opened = false
    var isCompleted = false

    var list = ArrayList<BroadcastHistoryModel>()
    var isFirstCompleted = false

    fun parseBroadcastHistory(result: JSONObject)
    {
        success = result.optBoolean("success")
        if (success && result.has("res"))
        {
            result.optJSONObject("res")?.apply {
                optJSONArray("broadcast_history")?.apply {
                    list = createList(this)
                }
            }
        }
    }
    private fun createList(array: JSONArray): ArrayList<BroadcastHistoryModel> {
        val list = ArrayList<BroadcastHistoryModel>()

        // 履歴
        for (i in 0 until array.length())
        {
            // ブロードキャスト履歴の履歴
            array.optJSONObject(i).apply {
                val data = BroadcastHistoryModel()
                data.id = optString("variety_chat_room_id") // 対戦id
                data.name = optString("name") // 対戦名
                data.date = optString("room_started") // 対戦日
                data.opened = optString("read_flag") == "1"
                list.add(data)
            }
        }

        return list
    }
    fun parseUserRanking(result: JSONObject)
    {
        success = result.optBoolean("success")
        if (success && result.has("res")) {
            userArray =
                result.optJSONArray("res") ?: JSONArray()
        }
    }
}
