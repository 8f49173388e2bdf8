/*
 * Re-enables the given mic container layout so it accepts input again when this runs.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.widget.LinearLayout

internal class EnableMicContainerRunnable(private val micContainer: LinearLayout) : Runnable {
    override fun run() {
        micContainer.isEnabled = true
    }

}
