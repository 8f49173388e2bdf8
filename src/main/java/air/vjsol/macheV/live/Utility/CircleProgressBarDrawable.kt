/*
 * Draws Fresco's loading progress as a ring near the centre of the drawable. Each level change
 * stores the level and redraws. A full ring is drawn first in backgroundColor, then an arc in
 * color whose sweep is the level out of 10000.
 */
package air.vjsol.macheV.live.Utility

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import com.facebook.drawee.drawable.ProgressBarDrawable

class CircleProgressBarDrawable : ProgressBarDrawable() {

    private val maxLevel = 10000
    private var mLevel: Int = 0
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onLevelChange(level: Int): Boolean {
        mLevel = level
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        if (hideWhenZero && mLevel == 0) {
            return
        }

        drawBar(canvas, maxLevel, backgroundColor)
        drawBar(canvas, mLevel, color)
    }

    private fun drawBar(canvas: Canvas, level: Int, color: Int) {
        val bounds = bounds
        // The ring's box spans 40% to 60% of the bounds' right and bottom coordinates.
        val outerBounds = RectF(
            (0.4 * bounds.right).toFloat(),
            (0.4 * bounds.bottom).toFloat(),
            (0.6 * bounds.right).toFloat(),
            (0.6 * bounds.bottom).toFloat()
        )
        mPaint.color = color
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = 6f
        if (level != 0) {
            // The integer math runs from the 3 o'clock position: level 5000 sweeps 180°, and any
            // level under 28 gives 0°.
            canvas.drawArc(outerBounds, 0f, (360 * level / maxLevel).toFloat(), false, mPaint)
        }
    }
}
