/*
 * Handles ranking events. When the payload has talent_ranking, the point update goes through
 * runOnUiThread rather than the activity handler used by the other socket listeners.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONObject

internal class SocketRankingListener(val activity: BroadcastActivity2) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val josnObject = args[0] as JSONObject
            if (josnObject.has("talent_ranking")) {
                val ranking = josnObject.optJSONArray("talent_ranking")
                // Once the activity is finishing, the update is dropped, but the payload is still
                // logged below.
                if (!activity.isFinishing)
                    activity.runOnUiThread(SocketRankingRunnable(this, ranking))
            }
            Log.d("[MV_SOCKET][RANKING]", josnObject.toString())
        }
    }

}
