/*
 * Shows the point shortage dialog, passing the gifting_point key.
 */
package air.vjsol.macheV.live.Activity.Viewer

class ShortageRunnable (private val listener: SagawaClickListener): Runnable {
    override fun run() {
        listener.activity.showDialogPointShortage("gifting_point")
    }
}
