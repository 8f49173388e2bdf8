/*
 * Confirm handler for the Sagawa delivery dialog. It reads the chosen radio button, records the
 * choice in the static Sagawa flags, then sends the gift the same way GiftInputClickListener does.
 * A paid choice costing more than the remaining points instead closes the dialog and shows the
 * point shortage dialog 500 ms later.
 */
package air.vjsol.macheV.live.Activity.Viewer

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel

import android.view.View
import android.widget.RadioGroup

import com.vjsol.macheV.live.android.R

class SagawaClickListener(val activity: ViewerActivity2, private val model: GiftingModel): View.OnClickListener {
    override fun onClick(v: View) {
        v.isEnabled = false
        val radioG: RadioGroup?= activity.localDialog?.findViewById(R.id.radio_group)
        val selectedId = activity.localDialog?.let {
            radioG?.checkedRadioButtonId
        }

        // With neither button checked, or with no dialog, selectedId matches neither branch, so
        // the flags stay as they were and the gift is still sent.
        if (selectedId == air.vjsol.macheV.live.R.id.free_delivery) {
            ViewerActivity2.isSagawaDone = false
        } else if (selectedId == air.vjsol.macheV.live.R.id.paid_delivery){

            // Gift cost plus a fixed 500; for example, count 3 at price "100" gives 3 * 100 + 500
            // = 800. A non-numeric price makes parseInt throw NumberFormatException.
            val price = model.count * Integer.parseInt(model.price) + 500

            if (price > MainApplication.preferencesManager.pointRemain) {
                activity.localDialog?.dismiss()
                val retryRunnable: Runnable = ShortageRunnable(this)
                activity.handler.postDelayed(retryRunnable, 500L)
                return
            }

            ViewerActivity2.isSagawaDone = true
            ViewerActivity2.processingSagawa = true
        }

        if (MainApplication.preferencesManager.isAnimationEnabled) {
            activity.giftingAnimationHelper.animateSendGifts(model)
        } else {
            activity.toSendGifting(model, 1)
        }
        activity.localDialog?.dismiss()
    }
}
