/*
 * Adds horizontal offsets so the first and last items of a horizontal RecyclerView can sit centred
 * on screen. Each call re-measures the display width and recomputes endPadding. That value is the
 * side gap that centres a 318 dp item, or a card of the _200sdp dimension when hasPadding is
 * nonzero.
 */
package air.vjsol.macheV.live.Utility

import air.vjsol.macheV.live.R

import android.graphics.Point
import android.graphics.Rect
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

class EdgeDecorator(private val context: FragmentActivity, private val hasPadding: Int) :
    RecyclerView.ItemDecoration() {
    private var endPadding: Int = 0
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemCount = state.getItemCount()

        val wm = context.windowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)

        val rightMargin = (context.resources.displayMetrics.density * 20).toInt()
        val normalShapeWidth = (context.resources.displayMetrics.density * 318).toInt()
        val endWidth = size.x

        // A 1080 px wide screen at density 3 gives (1080 - 954) / 2 = 63 px.
        endPadding = (endWidth - normalShapeWidth) / 2

        if (hasPadding != 0){
            val cardContent = context.resources.getDimensionPixelSize(R.dimen._200sdp)
            endPadding = size.x/2 - cardContent/2
        }

        val itemPosition = parent.getChildAdapterPosition(view)

        // Avoid gap unexpected case
        if (itemPosition == RecyclerView.NO_POSITION) {
            return
        }

        // The first item gets endPadding on its left and a 20 dp right margin, the last item gets
        // endPadding on its right, and all others reuse their own padding; a single item takes
        // only the first branch.
        if (itemPosition == 0) {
            outRect.set(endPadding, view.paddingTop, rightMargin, view.paddingBottom)
        } else if (itemCount > 0 && itemPosition == itemCount - 1) {
            outRect.set(view.paddingLeft, view.paddingTop, endPadding, view.paddingBottom)
        } else {
            outRect.set(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        }
    }

}
