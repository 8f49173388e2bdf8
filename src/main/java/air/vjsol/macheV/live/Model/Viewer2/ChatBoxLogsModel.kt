/*
 * Builds chat box log entries, either a single "join" entry from one JSON object or a list parsed
 * from a JSON array. Both methods can be called on any instance and return new objects. The gift
 * count is stored twice: as text that reads back with an "x" prefix and as an integer.
 */
package air.vjsol.macheV.live.Model.Viewer2

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class ChatBoxLogsModel {

    var maleMemberId = ""
    var mmName = ""
    var mmImgUrl = ""
    var chat = ""
    var inputtedText = ""
    var mmType = ""
    var time = ""
    var logType = ""
    var giftName = ""
    var giftImgUrl = ""
    var giftCount = ""

    get() {
        return "x$field"
    }
    var giftCountInt: Int = 1

    var requestedText = false
    var toShow = true

    /**
     * Returns a one-element list in which only the member id, text and "join" type are set, so the
     * name, image and gift fields stay empty and toShow stays true.
     */
    fun createSomeoneJoined(someone: JSONObject): ArrayList<ChatBoxLogsModel> {
        val arrayLogs = ArrayList<ChatBoxLogsModel>()
        val chatLog = ChatBoxLogsModel()
        chatLog.maleMemberId = someone.optString("male_member_id")
        chatLog.chat = someone.optString("text")
        chatLog.logType = "join"
        arrayLogs.add(chatLog)
        return arrayLogs
    }

    fun createArrayLogs(logs: JSONArray): ArrayList<ChatBoxLogsModel> {
        val arrayLogs = ArrayList<ChatBoxLogsModel>()
        for (i in 0 until logs.length()) {
            val item = logs.optJSONObject(i)
            val chatLog = ChatBoxLogsModel()
            chatLog.maleMemberId = item.optString("male_member_id")
            chatLog.mmImgUrl = item.optString("mm_img_url")
            chatLog.mmName = item.optString("mm_name")
            chatLog.chat = item.optString("chat")

            chatLog.giftName = item.optString("gift_name")
            chatLog.inputtedText = item.optString("inputted_text")
            // Only the exact string "1" sets the flag; a missing key or any other value leaves it
            // false.
            chatLog.requestedText = item.optString("request_input_flag") == "1"
            chatLog.mmType = item.optString("mm_type")
            chatLog.time = item.optString("time")
            chatLog.logType = item.optString("log_type")
            chatLog.giftImgUrl = item.optString("gift_img_url")
            chatLog.giftCount = item.optString("gift_count")
            // optInt falls back to 1 when the key is missing or not numeric, so a log without
            // gift_count has giftCountInt 1 while giftCount reads "x".
            chatLog.giftCountInt = item.optInt("gift_count", 1)
            // Only a "to_show" value of "1" makes the log visible
            chatLog.toShow = item.optString("to_show") == "1"
            arrayLogs.add(chatLog)
        }
        return arrayLogs
    }

}
