/*
 * Takes the first socket argument as a JSON object and logs it. When the object has chat_box_logs,
 * that value is posted to the activity's handler for the fragment.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONObject

internal class SocketChatListener(val activity: BroadcastActivity2) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val josnObject = args[0] as JSONObject
            Log.d("[MV_SOCKET][CHATS]", josnObject.toString())
            if (josnObject.has("chat_box_logs")) {
                // optJSONArray yields null for a value that is not an array, and the runnable
                // turns that into an empty array.
                val logs = josnObject.optJSONArray("chat_box_logs")
                activity.handler.post(SocketChatLogsRunnable(this, logs))
            }
        }
    }

}
