/*
 * Parses a user list from a result object into BlockListModel items, each holding a member id,
 * image URL and name, kept in JSON order.
 */
package air.vjsol.macheV.live.Model.Viewer2

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class BlockListModel {

    var maleMemberId = ""
    var mmImgUrl = ""
    var mmName = ""

    // Reads the users from either "block_list" or "vcr_user_list"
    fun createList(result : JSONObject): ArrayList<BlockListModel> {
        val arrayBlockList= ArrayList<BlockListModel>()
        val array: JSONArray =
                when{
                    result.has("block_list") -> result.optJSONArray("block_list")
                    result.has("vcr_user_list") -> result.optJSONArray("vcr_user_list")
                    else -> JSONArray()
                }
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            val blockListItem = BlockListModel()
            blockListItem.maleMemberId = item.optString("male_member_id")
            blockListItem.mmImgUrl = item.optString("mm_img_url")
            blockListItem.mmName = item.optString("mm_name")
            arrayBlockList.add(blockListItem)
        }
        return  arrayBlockList
    }
}
