/*
 * Handles join events. When the payload has a someone entry, it asks the controller for a fresh
 * user list and posts the joined user to the activity handler for the fragment.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONObject

internal class SocketJoinListener(val activity: BroadcastActivity2) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val josnObject = args[0] as JSONObject
            if (josnObject.has("someone")) {
                val someone = josnObject.optJSONObject("someone")
                // requestUserList runs directly in this callback, and only the fragment update
                // goes through the handler.
                activity.controller.requestUserList(false)
                activity.handler.post(SocketJoinRunnable(this, someone))
            }
            // Every payload is logged, whether or not it has someone.
            Log.d("[MV_SOCKET][GIFTS]", josnObject.toString())
        }
    }
}
