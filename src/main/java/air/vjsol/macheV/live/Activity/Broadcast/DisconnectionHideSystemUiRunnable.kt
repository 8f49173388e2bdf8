/*
 * Hides the system bars on the disconnection dialog's window when run, and does nothing if the
 * activity holds no dialog then.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.Utility.Utility

internal class DisconnectionHideSystemUiRunnable(private val owner: DisconnectionDialogRunnable) : Runnable {
    override fun run() {
        owner.activity.disconnectionDialog?.let {
            Utility.hideSystemUI(it.window)
        }

    }
}
