/*
 * Clears the shared disconnection flag whenever the dialog is dismissed, however the dismissal
 * happens.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.content.DialogInterface

internal object DisconnectionDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        BroadcastActivity2.isDisconnectionOn = false
    }
}
