/*
 * Turns a JSON array of gift log entries into a list of new GiftingLogsModel objects in array
 * order; the parser is called on any instance and leaves that receiver's own fields unchanged.
 */
package air.vjsol.macheV.live.Model.RoomCommon

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GiftingLogsModel {

    var imgUrl = ""
    var name= ""
    var giftName= ""
    var giftImgUrl= ""
    var giftCount = "1"

    get() {
        return  "x$field"
    }
    var time = ""


    fun createGiftingLogs(logs : JSONArray) : ArrayList<GiftingLogsModel>{
        val gLogs = ArrayList<GiftingLogsModel>()
        val l = logs.length()
        for (i in 0 until l) {
            val item = logs.optJSONObject(i)
            val giftingLogs = GiftingLogsModel()
            giftingLogs.imgUrl = item.optString("img_url")
            giftingLogs.name = item.optString("name")
            giftingLogs.giftName = item.optString("gift_name")
            giftingLogs.giftImgUrl = item.optString("gift_img_url")
            giftingLogs.giftCount = item.optString("gift_count","1")
            giftingLogs.time = item.optString("time")
            gLogs.add(giftingLogs)
        }
        return gLogs
    }

}
