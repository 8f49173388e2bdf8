/*
 * Passes the chat logs to the activity's fragment listener, using an empty array for null, and
 * does nothing when no listener is set.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import org.json.JSONArray

internal class SocketChatLogsRunnable(private val listener: SocketChatListener, private val logs: JSONArray?) : Runnable {
    override fun run() {
        listener.activity.fragmentListener?.addChatLogs(logs ?: JSONArray())
    }

}
