/*
 * Logs the last error description of a streaming status when run, and does nothing if the status
 * is null.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.util.Log

import com.wowza.gocoder.sdk.api.status.WOWZStatus

internal class WZErrorLogRunnable(private val status: WOWZStatus?) : Runnable {
    override fun run() {
        status?.let {
            Log.d("WOWZ Error", it.lastError.errorDescription)
        }
    }

}
