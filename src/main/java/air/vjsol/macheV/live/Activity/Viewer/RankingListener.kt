/*
 * Socket listener for ranking updates. A talent_ranking array is run on the UI thread in a
 * RankingRunnable, which passes it to the controller's addPointsToTalent. Updates arriving while
 * the activity is not active are dropped, and every payload is logged.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONArray
import org.json.JSONObject

class RankingListener (val activity: ViewerActivity2): Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val data: JSONObject? = args[0] as JSONObject
            if (data!!.has("talent_ranking")) {
                val ranks: JSONArray? = data.optJSONArray("talent_ranking")
                if (activity.active) {
                    val runnable = RankingRunnable(this, ranks)
                    activity.runOnUiThread(runnable)
                }
            }
            Log.d("[MV_SOCKET][RANKING]", data.toString())
        }
    }
}
