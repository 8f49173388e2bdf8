/*
 * Reports the joined user to the fragment listener, using an empty object when someone is null.
 */
package air.vjsol.macheV.live.Activity.Viewer

import org.json.JSONObject

class JoinPostRunnable (private val joinListener: JoinListener, private val someone: JSONObject?): Runnable {
    override fun run() {
        joinListener.activity.fragmentListener?.someOneJoined(someone ?: JSONObject())
    }
}
