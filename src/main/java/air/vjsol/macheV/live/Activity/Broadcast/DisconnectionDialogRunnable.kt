/*
 * Stops the broadcast and shows a disconnection dialog, unless a no-internet dialog is up or a
 * disconnection dialog is already showing. Click and dismiss handling live in separate listeners,
 * and a task 100 ms later hides the system bars on the dialog window.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.R

import android.os.Handler
import android.widget.TextView

internal class DisconnectionDialogRunnable(val activity: BroadcastActivity2) : Runnable {
    override fun run() {
        if (BaseActivity.noInternetDialogOn) return
        if (activity.disconnectionDialog != null && activity.disconnectionDialog?.isShowing == true) return

        activity.forceStopBroadcast()
        activity.disconnectionDialog = activity.dialogUtils.showDialogDisconnection()
        BroadcastActivity2.isDisconnectionOn = false
        activity.disconnectionDialog?.findViewById<TextView>(R.id.send_info)?.let {
            it.setOnClickListener(DisconnectionSendInfoClickListener(this, it))
        }

        activity.disconnectionDialog?.setOnDismissListener(DisconnectionDismissListener)

        // isDisconnectionOn turns true only once the dialog is actually shown, which is skipped
        // when the activity is destroyed.
        if (activity.disconnectionDialog?.isShowing == false) {
            if (!activity.isDestroyed) {
                activity.disconnectionDialog?.show()
                BroadcastActivity2.isDisconnectionOn = true
            }
        }

        Handler().postDelayed(DisconnectionHideSystemUiRunnable(this), 100)

        activity.hideOnStart()
    }

}
