/*
 * Hides the system UI on the disconnection dialog's window, doing nothing if no dialog is set.
 */
package air.vjsol.macheV.live.Activity.Viewer

import air.vjsol.macheV.live.Utility.Utility

class HideSystemUiRunnable(private val runnable: DisconnectionRunnable): Runnable {
    override fun run() {
        runnable.activity.disconnectionDialog?.let {
            Utility.hideSystemUI(it.window)
        }
    }
}
