/*
 * Handles the send-info tap on the disconnection dialog. The button is disabled at once to block
 * repeat taps, and one second later the dialog is dismissed and the controller's review check
 * runs.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.os.Handler
import android.view.View
import android.widget.TextView

internal class DisconnectionSendInfoClickListener(private val owner: DisconnectionDialogRunnable, private val sendInfo: TextView) : View.OnClickListener {
    override fun onClick(v: View?) {
        val clicked = Handler()
        sendInfo.isEnabled = false

        clicked.postDelayed({
            owner.activity.disconnectionDialog?.dismiss()
            owner.activity.controller.requestCheckForReview(owner.activity)
        }, 1000)
    }

}
