/*
 * Builds a ranking list from a JSON array by copying each entry into a new RankingModel and then
 * sorting the whole list with compareTo, so higher points come first. The rank string is copied as
 * given and plays no part in the ordering.
 */
package air.vjsol.macheV.live.Model.RoomCommon

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class RankingModel : Comparable<RankingModel>{

    var talentId = ""
    var imgUrl = ""
    var name = ""
    var points  = 0.0
    var pointsString = ""
    var rank = ""
    var pointDiff : Long = 0

    fun createRankings(logs : JSONArray): ArrayList<RankingModel>{
        val rKings = ArrayList<RankingModel>()
        val length = logs.length()
        for (i in 0 until length) {
            val item = logs.optJSONObject(i)
            val rankingModel = RankingModel()
            rankingModel.talentId = item.optString("talent_id")
            rankingModel.imgUrl = item.optString("img_url")
            rankingModel.name =item.optString("name")
            rankingModel.points = item.optDouble("points")
            rankingModel.pointsString = item.optString("points_formatted")
            rankingModel.rank = item.optString("rank")
            rankingModel.pointDiff = item.optLong("preceding_talent_point_diff")
            rKings.add(rankingModel)
        }
        // Sorting uses compareTo below, so the order comes from points and not from the JSON
        // order.
        rKings.sort()
        return rKings
    }

    // Higher points come first
    override fun compareTo(other: RankingModel): Int {
        // The difference is truncated toward zero: with this at 80 and other at 120.5 the result
        // is 40, so this sorts after other.
        return ( other.points - points).toInt()
    }
}
