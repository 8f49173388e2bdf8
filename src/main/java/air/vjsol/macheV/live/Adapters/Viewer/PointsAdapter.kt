/*
 * Lists point packages with their points and store price, and passes the tapped package to the
 * callback. The position is stored in the container's tag at bind time and read back on click. A
 * last-click time shared across all rows drops any tap that comes within one second of the
 * previous accepted tap.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel
import air.vjsol.macheV.live.R
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PointsAdapter(private val listener: PointsListCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<PointRatesModel> = arrayListOf()
    /**
     * Elapsed-realtime value of the last accepted tap, starting at 0; because it lives on the
     * adapter, the one-second guard spans all rows.
     */
    private var mLastClickTime: Long = 0

    fun setList(list: ArrayList<PointRatesModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.adpater_point_purchase, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val itemPosition = items[position]
            viewHolder.llPointContainer.tag = position
            viewHolder.points.text = itemPosition.pointString
            // Inserts a space after every yen sign, so "¥120" becomes "¥ 120".
            viewHolder.price.text = itemPosition.storePriceString.replace("¥", "¥ ")
        }
    }

    interface PointsListCallback {
        fun itemClicked(item: PointRatesModel)
    }

    inner class ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        var llPointContainer: View = view.findViewById(R.id.LL_point_container)
        var points: TextView = view.findViewById(R.id.tv_points)
        var price: TextView = view.findViewById(R.id.tv_price)

        init {
            llPointContainer.setOnClickListener {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                // This time is updated only for taps that pass the guard.
                mLastClickTime = SystemClock.elapsedRealtime()

                val pos = it.tag.toString().toInt()
                val currentItem = items[pos]

                listener.itemClicked(currentItem)
            }
        }
    }
}
