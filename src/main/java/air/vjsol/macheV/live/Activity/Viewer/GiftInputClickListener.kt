/*
 * Send-button handler for the gift message dialog. It stores the typed text on the gifting model.
 * It then either hands off to the Sagawa dialog or sends the gift at once, with or without
 * animation depending on the preference.
 */
package air.vjsol.macheV.live.Activity.Viewer

import air.vjsol.macheV.live.CustomView.CustomEditTextCallback
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel

import android.view.View

import com.vjsol.macheV.live.android.R

class GiftInputClickListener( val activity: ViewerActivity2, val model: GiftingModel): View.OnClickListener {
    override fun onClick(v: View?) {
        // If the dialog or input view is missing, getText is null and the comparison is false, so
        // this falls to the notification branch just like blank input.
        if (activity.localDialog?.findViewById<CustomEditTextCallback>(R.id.gift_input)?.getText()?.isBlank() == false) {
            val text: CharSequence = activity.localDialog?.findViewById<CustomEditTextCallback>(R.id.gift_input)?.getText() ?: ""

            model.text = text.toString()

            // A Sagawa gift that is not yet settled closes this dialog and opens the Sagawa dialog
            // 500 ms later through SendGiftRunnable instead of sending here.
            if (model.isSagawa && !ViewerActivity2.isSagawaDone) {
                activity.localDialog?.dismiss()
                val runnable: Runnable = SendGiftRunnable(this)
                activity.handler.postDelayed(runnable, 500L)
                return
            }

            if (MainApplication.preferencesManager.isAnimationEnabled){
                activity.giftingAnimationHelper.animateSendGifts(model)
            } else {
                activity.toSendGifting(model, 1)
            }
            activity.localDialog?.dismiss()
        } else {
            activity.showNotification("メッセージを入力して下さい")
        }
    }
}
