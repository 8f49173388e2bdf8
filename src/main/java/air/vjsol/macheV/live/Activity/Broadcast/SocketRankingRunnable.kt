/*
 * Adds ranking points to the talent through the controller, using an empty array when the ranking
 * is null.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import org.json.JSONArray

internal class SocketRankingRunnable(private val listener: SocketRankingListener, private val ranking: JSONArray?) : Runnable {
    override fun run() {
        listener.activity.controller.addPointsToTalent(ranking ?: JSONArray())
    }

}
