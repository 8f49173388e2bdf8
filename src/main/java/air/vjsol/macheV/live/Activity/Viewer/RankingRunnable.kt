/*
 * Passes the ranking to the controller's addPointsToTalent, with an empty array when null.
 */
package air.vjsol.macheV.live.Activity.Viewer

import org.json.JSONArray

class RankingRunnable(private val listener: RankingListener, private val ranking: JSONArray?): Runnable {
    override fun run() {
        listener.activity.controller.addPointsToTalent(ranking ?: JSONArray())
    }
}
