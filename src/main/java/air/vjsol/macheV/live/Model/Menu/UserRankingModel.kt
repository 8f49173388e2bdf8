package air.vjsol.macheV.live.Model.Menu

import air.vjsol.macheV.live.Utility.Utility
import org.json.JSONArray
import org.json.JSONObject

/*
 * UserRankingModel class is used for User ranking
 */

class UserRankingModel {

    var id = ""
    var userImage: String = ""
        get() = if (field != "null") { field } else { "" }
    var userName: String = ""
        get() = if (field != "null") { field } else { "" }
    var points: String = ""
        get() = if (field != "null") { field + "pt)" } else { "0pt)" }
    var total: String = ""
        get() = if (field != "null") { field + "pt" } else { "0pt" }
    var rank = 0
    var sent = false

    var body: String = ""
        get() = if (field != "null") { field } else { "" }

    /**
     * @param array parameter is used for to parse and store the user ranking list array
     * @return item will return the users ranking list
     */
    fun createUserRankingList(array: JSONArray): ArrayList<UserRankingModel> {
        val item = ArrayList<UserRankingModel>()

        // Every parsed ranking sits one index later than in the array, so the list holds
        // array.length() + 1 entries.
        val selfModel = UserRankingModel()
        selfModel.sent = true

        // the list always starts with an empty entry marked as sent
        val size = array.length()
        item.add(selfModel)

        for (i in 0 until size) {
            val rankingObj = array.optJSONObject(i)
            val data = UserRankingModel()
            data.id = rankingObj.optString("male_member_id")
            data.userImage = rankingObj.optString("profile_image_url")
            data.userName = rankingObj.optString("nick_name")
            // toInt truncates before formatting, so 1234.9 becomes "1234". A missing field gives
            // NaN, which toInt turns into 0.
            data.points = Utility.localeUSFormatter(rankingObj.optDouble("points_sum").toInt().toString())
            data.total = Utility.localeUSFormatter(rankingObj.optDouble("points_smiles_sum").toInt().toString())
            data.rank = rankingObj.optInt("rank")

            val emailObj = rankingObj.optJSONObject("email")
            // Without an email object, sent stays false and body stays empty.
            if (emailObj != null) {
                data.sent = emailObj.optBoolean("sent", false)
                data.body = emailObj.optString("body")
            }
            item.add(data)
        }

        return item
    }

}
