/*
 * Opens the activity's Sagawa dialog for the listener's gifting model.
 */
package air.vjsol.macheV.live.Activity.Viewer

class SendGiftRunnable (private val listener: GiftInputClickListener): Runnable {
    override fun run() {
        listener.activity.showSagawaDialog(listener.model)
    }
}
