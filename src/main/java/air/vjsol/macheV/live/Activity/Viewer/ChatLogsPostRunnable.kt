/*
 * Delivers chat logs to the fragment listener, with an empty array in place of null.
 */
package air.vjsol.macheV.live.Activity.Viewer

import org.json.JSONArray

class ChatLogsPostRunnable(private val listener: ChatLogsListener, private val logs: JSONArray?): Runnable {
    override fun run() {
        listener.activity.fragmentListener?.addChatLogs(logs ?: JSONArray())
    }
}
