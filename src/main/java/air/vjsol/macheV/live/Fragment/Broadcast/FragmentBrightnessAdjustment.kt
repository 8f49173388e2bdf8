/*
 * Shows a brightness seek bar whose position is sent live to the hosting activity, when it is
 * BroadcastPreparation or BroadcastActivity2, and mirrored in a text label. The brightness stored
 * in preferencesManager seeds the bar when the view is built and is reapplied to the activity and
 * label on each resume. The value is written back only when a drag ends.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

class FragmentBrightnessAdjustment : Fragment(), SeekBar.OnSeekBarChangeListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_brightness_adjustment, container, false)
        // This lookup uses the id from the com.vjsol.macheV.live.android R class; the block below
        // sets the listener again on the bar found through this module's R id.
        view.findViewById<SeekBar>(com.vjsol.macheV.live.android.R.id.sb_adjust_brightness).setOnSeekBarChangeListener(this)

        view.findViewById<SeekBar>(R.id.sb_adjust_brightness).apply {
            // Assigning progress can fire onProgressChanged, which applies the brightness to the
            // activity; the label is not set then, because the fragment's view is still null.
            progress = MainApplication.preferencesManager.brightnessLastValue
            setOnSeekBarChangeListener(this@FragmentBrightnessAdjustment)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        when (activity) {
            is BroadcastPreparation -> {
                (activity as BroadcastPreparation).setBrightness(MainApplication.preferencesManager.brightnessLastValue)
            }
            is BroadcastActivity2 -> {
                (activity as BroadcastActivity2).setBrightness(MainApplication.preferencesManager.brightnessLastValue)
            }
        }

        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.progress_decimal)?.apply {
            text = MainApplication.preferencesManager.brightnessLastValue.toString()
        }
    }

    /**
     * fromUser is ignored, so changes made in code are applied as well as drags.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (activity) {
            is BroadcastPreparation -> {
                (activity as BroadcastPreparation).setBrightness(progress)
            }
            is BroadcastActivity2 -> {
                (activity as BroadcastActivity2).setBrightness(progress)
            }
        }

        view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.progress_decimal)?.apply {
            text = progress.toString()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Only the final position of a drag is saved; intermediate values are applied but not
        // stored.
        seekBar?.progress?.let { MainApplication.preferencesManager.setBrightness(it) }
    }
}
