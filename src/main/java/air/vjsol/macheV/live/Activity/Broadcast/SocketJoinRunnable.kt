/*
 * Hands the joined user to the fragment listener, using an empty JSON object when someone is null.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import org.json.JSONObject

internal class SocketJoinRunnable(private val listener: SocketJoinListener, private val someone: JSONObject?) : Runnable {
    override fun run() {
        listener.activity.fragmentListener?.someOneJoined(someone ?: JSONObject())
    }

}
