/*
 * Socket listener that takes a payload carrying a chat_box_logs array and posts it through the
 * activity's handler, where ChatLogsPostRunnable hands it to the fragment listener; every payload
 * is logged.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.util.Log

import io.socket.emitter.Emitter

import org.json.JSONArray
import org.json.JSONObject

class ChatLogsListener (val activity: ViewerActivity2): Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val data: JSONObject? = args[0] as JSONObject
            Log.d("[MV_SOCKET][CHATS]", data.toString())
            if (data!!.has("chat_box_logs")) {
                val chatLogs: JSONArray? = data.optJSONArray("chat_box_logs")
                val commentPostRunnable = ChatLogsPostRunnable(this, chatLogs)
                activity.handler.post(commentPostRunnable)
            }
        }
    }
}
