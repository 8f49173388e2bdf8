/*
 * Socket listener for the end event. A non-empty payload, turned into a string, goes to endViewing
 * on the UI thread through EndRunnable, but only while the activity is active.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.util.Log

import io.socket.emitter.Emitter

class EndListener (val activity: ViewerActivity2): Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()) {
            val data = args[0]
            val dataString = data?.toString() ?: ""
            Log.d("[MV_SOCKET][END]", data?.toString() ?: "")
            if (dataString.isNotEmpty() && activity.active) {
                val endRunnable = EndRunnable(this, dataString)
                activity.runOnUiThread(endRunnable)
            }
        }
    }
}
