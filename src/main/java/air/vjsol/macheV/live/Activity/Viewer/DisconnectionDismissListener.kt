/*
 * Clears ViewerActivity2's shared isDisconnectionOn flag when the dialog it listens to is
 * dismissed.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.content.DialogInterface

object DisconnectionDismissListener: DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        ViewerActivity2.isDisconnectionOn = false
    }
}
