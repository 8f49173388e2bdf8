/*
 * Completes the start-broadcast request made from the preparation screen. On success it tracks an
 * analytics event, clears the stored broadcast state, and launches the broadcast activity with the
 * response added to the bundle. It then releases the preview camera and closes the preparation
 * screen three seconds later. On error it only dismisses the loading dialog.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.DataManager.PreBroadcastInfoManager

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import io.repro.android.Repro

import org.json.JSONObject

class StartBroadcastCallback internal constructor(private val owner: StartToBroadcastClickListener, private val bundle: Bundle) : PreBroadcastInfoManager.RoomCallback {
    override fun finish(response: JSONObject) {
        Repro.track("【完了】配信")
        // Reset app data
        owner.preparation.appData?.apply {
            timeWhenStopped = 0
        }

        owner.preparation.appData?.setBroadcastChats(null)
        owner.preparation.appData?.setBroadcastModel(null)

        val intent = Intent(owner.preparation, BroadcastActivity2::class.java)
        // -1 goes into the shared camera direction before launch, and the chosen side travels in
        // the bundle as camera_direction.
        BroadcastActivity2.CAMERA_DIRECTION = -1
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        bundle.putString("start", response.toString())
        intent.putExtras(bundle)
        owner.preparation.startActivity(intent)
        // Release the preview camera before leaving
        owner.preparation.mWOWZACamera?.stopPreview()
        owner.preparation.mWOWZACamera?.camera?.release()
        owner.preparation.mWOWZACamera?.clearView()

        Handler().postDelayed({
            owner.preparation.loadingDialog.dismiss()
            owner.preparation.finish()
            bundle.clear()
        }, 3000)
    }

    // The preparation screen stays, so the talent can try again.
    override fun error() {
        owner.preparation.loadingDialog.dismiss()
    }
}
