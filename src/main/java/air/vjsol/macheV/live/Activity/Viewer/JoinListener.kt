/*
 * Socket listener for join events. A payload's someone object is posted through the activity
 * handler to JoinPostRunnable, which tells the fragment listener; every payload is logged
 * afterwards.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONObject

class JoinListener(val activity: ViewerActivity2): Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()){
            val data: JSONObject? = args[0] as JSONObject
            if (data!!.has("someone")) {
                val someOne: JSONObject? = data.optJSONObject("someone")

                val postComment = JoinPostRunnable(this, someOne)
                activity.handler.post(postComment)
            }
            Log.d("[MV_SOCKET][GIFTS]", data.toString())
        }
    }
}
