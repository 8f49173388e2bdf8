/*
 * Lets the user pick a color, starting from a hex string passed in the "color" extra, and hands
 * the choice back to the caller. The picker's listener keeps hexColor current and repaints a
 * preview card. The save button returns hexColor and the unchanged "part" extra as an OK result.
 * The back button finishes without setting a result.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Activity.BaseActivity
import air.vjsol.macheV.live.R

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

import kotlinx.android.synthetic.main.activity_color_picker.*

class ColorPickerActivity : BaseActivity() {

    private lateinit var slidrInterface: SlidrInterface

    // Holds the current choice as "#" plus the picker's hex code. It starts as the incoming extra,
    // or as an empty string when that extra is absent.
    private var hexColor = ""
    // Sent back unchanged so the caller can tell which item the returned color belongs to.
    private var part = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_picker)

        hexColor = intent.getStringExtra("color")?:""
        part = intent.getStringExtra("part")?:""

        // Slidr set with edge size
        val config: SlidrConfig = SlidrConfig.Builder()
            .edge(true)
            .edgeSize(0.05f)
            .build()

        slidrInterface = Slidr.attach(this, config)

        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                returnResult()
            }
        })

        colorPickerView.attachBrightnessSlider(brightnessSlide)

        // Color.parseColor throws IllegalArgumentException on an empty or malformed string, so a
        // missing extra becomes "" and the picker starts at white.
        try {
            colorPickerView.setInitialColor(Color.parseColor(hexColor))
        } catch (e:IllegalArgumentException) {
            colorPickerView.setInitialColor(Color.parseColor("#FFFFFF"))
        }

        colorPickerView.setColorListener(object : ColorEnvelopeListener {
            override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                hexColor = "#${envelope.hexCode}"
                color.setCardBackgroundColor(Color.parseColor("#${envelope.hexCode}"))
            }
        })
    }

    private fun returnResult() {
        val intent = Intent()
        intent.putExtra("color", hexColor)
        intent.putExtra("part", part)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
