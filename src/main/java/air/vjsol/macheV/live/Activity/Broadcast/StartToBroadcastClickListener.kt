/*
 * When the start button is tapped, gathers the preparation screen's choices into a bundle and
 * mirrors the mic state into app data. It then shows the loading dialog and sends the start
 * request, with a StartBroadcastCallback that receives the same bundle.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.DataManager.ImageUploadManager

import android.os.Bundle
import android.view.View

internal class StartToBroadcastClickListener(val preparation: BroadcastPreparation) : View.OnClickListener {
    override fun onClick(view: View) {
        preparation.mDialog?.dismiss()
        val bundle = Bundle()
        bundle.putString("varEventId", preparation.mEventObj?.id)
        bundle.putString("varEventPerformerId", preparation.mEventObj?.varEventPerformerId)
        bundle.putString("roomBgId", preparation.mBgObject?.id)
        bundle.putBoolean("hasGift", preparation.mIsGiftOn)
        bundle.putBoolean("allowPortrait", preparation.mAllowPortrait)
        // 1 means the preview camera faces front, and 0 covers both a back camera and a missing
        // camera.
        bundle.putInt("camera_direction", if (preparation.mWOWZACamera?.getCamera()?.isFront == true) 1 else 0)
        // A radio image id is sent only in radio mode, and only when an upload produced a
        // non-empty id.
        if(preparation.mIsRadio && ImageUploadManager.getInstance()?.radioId?.isNotEmpty() == true) {
                bundle.putString("radioImgId", ImageUploadManager.getInstance()?.radioId)
        }
        if (preparation.mCommentInput != null && preparation.mCommentInput?.getText() != null && preparation.mCommentInput?.getText()?.isNotEmpty() == true)
            bundle.putString("memo", preparation.mCommentInput?.getText().toString())
        // The broadcast-level event ids are added only for official broadcasts.
        if (preparation.mIsOfficial) {
            bundle.putString("varEventBroadcastId", preparation.mEventObj?.varEventBroadcastId)
            bundle.putString("varEventBroadcastPerformerId", preparation.mEventObj?.varEventBroadcastPerfomerId)
        }
        if (preparation.mIsMicOn) {
            preparation.appData?.apply {
                isMuted = false
            }
        } else {
            // isMuted is put in the bundle only when muted, so an unmuted start leaves the key
            // out.
            bundle.putInt("isMuted", 1)
            preparation.appData?.apply {
                isMuted = true
            }
        }
        preparation.showDialogLoading()
        val helper = preparation.mNetworkHelper
        if (helper != null)
            preparation.manager?.callStartBroadcast(bundle, helper, StartBroadcastCallback(this, bundle))
    }

}
