/*
 * Calls the activity's endViewing with the end event payload text.
 */
package air.vjsol.macheV.live.Activity.Viewer

class EndRunnable(private val listener: EndListener, private val dataString: String): Runnable {
    override fun run() {
        listener.activity.endViewing(dataString)
    }
}
