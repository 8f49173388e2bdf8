/*
 * Retry button handler for the disconnection dialog. One second after a tap it dismisses the
 * dialog if it is still showing and the activity is not finishing, then calls the controller's
 * requestCheckForReview for the current talent.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.os.Handler
import android.view.View

class RetryClickListener(private val listener: DisconnectionRunnable): View.OnClickListener {
    override fun onClick(v: View) {
        // Disabled so that repeated taps cannot queue more delayed retries.
        v.isEnabled = false
        val runnable = object : Runnable{
            override fun run() {
                if (listener.activity.disconnectionDialog?.isShowing == true && !listener.activity.isFinishing) {
                    listener.activity.disconnectionDialog?.dismiss()
                }
                listener.activity.controller.requestCheckForReview(listener.activity,
                        listener.activity.talentId)
            }
        }

        Handler().postDelayed(runnable, 1000L)
    }
}
