/*
 * Handles a lost connection while viewing. It asks the controller to leave the broadcast, stops
 * the video, and builds a disconnection dialog whose retry button uses RetryClickListener and
 * whose dismissal uses DisconnectionDismissListener. The static isDisconnectionOn flag is reset
 * first and set to true only after show() runs.
 */
package air.vjsol.macheV.live.Activity.Viewer

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.R

import android.os.Handler
import android.widget.TextView

class DisconnectionRunnable (val activity: ViewerActivity2): Runnable {
    override fun run() {
        // Does nothing while the no-internet dialog is up, so the two connection dialogs do not
        // stack.
        if (BaseActivity.noInternetDialogOn) return

        // An already-visible dialog means an earlier run handled this disconnect, so leaving and
        // stopping are not repeated.
        if (activity.disconnectionDialog != null && activity.disconnectionDialog?.isShowing == true) return

        activity.controller.requesetLeaveBroacast()
        activity.fragmentListenerVideo?.stopVideo()

        activity.disconnectionDialog = activity.dialogUtils.showDialogDisconnection()
        ViewerActivity2.isDisconnectionOn = false
        val retry = activity.disconnectionDialog?.findViewById<TextView>(R.id.send_info)
        retry?.setOnClickListener(RetryClickListener(this))

        activity.disconnectionDialog?.setOnDismissListener(DisconnectionDismissListener)

        if (activity.disconnectionDialog?.isShowing == false && !activity.isFinishing) {

            if (activity.isDestroyed) {
                return
            }
            activity.disconnectionDialog?.show()
            ViewerActivity2.isDisconnectionOn = true
        }
        Handler().postDelayed(HideSystemUiRunnable(this), 100)

        activity.hideOnStart()

    }
}
