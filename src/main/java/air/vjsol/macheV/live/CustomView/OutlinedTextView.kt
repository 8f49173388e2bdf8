package air.vjsol.macheV.live.CustomView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class OutlinedTextView : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * The text is drawn twice: first as a 5px white stroke, then filled in the saved colors on
     * top, which leaves a white outline around each glyph.
     */
    override fun onDraw(canvas: Canvas?) {
        //noinspection ResourceAsColor
        val textColor = textColors //here, we get the text color from attributes

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f //you might want to change this as well
        setTextColor(Color.WHITE) //here, we re-set TextColor
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        // Restores the color list read before the stroke pass.
        setTextColor(textColor) //and here
        super.onDraw(canvas)
    }
}
