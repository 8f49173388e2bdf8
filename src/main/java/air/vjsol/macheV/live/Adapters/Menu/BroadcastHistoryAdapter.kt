/*
 * Shows a paged list of broadcast history entries in which only the last row carries a footer: a
 * progress bar while more pages may follow, or a total count once the end is reached. setItems
 * replaces the list and addItems appends a page. Both record whether the end was reached, and the
 * footer reads that flag when the last row is bound. Each row stores its position as a tag so the
 * shared click handler can find its entry, pass it to the callback and mark it opened. When
 * requireReadFlag is set, opened entries use the f2f4f5 background instead of white.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class BroadcastHistoryAdapter(private val listener: BroadcastHistoryCallback, private val requireReadFlag: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = arrayListOf<BroadcastHistoryModel>()
    private var hasReachedEnd = false

    fun setItems(list: ArrayList<BroadcastHistoryModel>, end: Boolean) {
        // The passed list itself is kept, so a later addItems appends to the caller's list.
        items = list
        notifyDataSetChanged()

        hasReachedEnd = end
    }

    fun addItems(list: ArrayList<BroadcastHistoryModel>, end: Boolean) {
        // The old last row is rebound so its footer is hidden, and the new rows are inserted after
        // it. For example, 10 old rows plus 5 new rebinds row 9 and inserts rows 10 to 14.
        val pos = items.size - 1
        items.addAll(list)
        notifyItemChanged(pos)
        notifyItemRangeInserted(pos + 1, list.size)

        hasReachedEnd = end
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_broadcast_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val obj = items[position]
            viewHolder.eventContainer.tag = position
            // The color is set in both cases because holders are recycled and could still show a
            // previous row's background.
            viewHolder.eventContainer.setBackgroundColor(ContextCompat.getColor(viewHolder.eventContainer.context, if (obj.opened && requireReadFlag) R.color.f2f4f5 else R.color.white))

            // For example, with 25 rows and the end reached, row 24 shows 全25件 and every earlier
            // row hides the footer.
            if (position == itemCount - 1) {
                if (hasReachedEnd) {
                    viewHolder.counter.text = "全${itemCount}件"
                    viewHolder.counter.visibility = View.VISIBLE
                    viewHolder.progressBar.visibility = View.GONE
                } else {
                    viewHolder.progressBar.visibility = View.VISIBLE
                    viewHolder.counter.visibility = View.GONE
                }
                viewHolder.counterContainer.visibility = View.VISIBLE
            } else {
                viewHolder.counterContainer.visibility = View.GONE
            }

            viewHolder.title.text = obj.name
            viewHolder.date.text = obj.date
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var counterContainer: View = view.findViewById(R.id.counter_container)
        var eventContainer: View = view.findViewById(R.id.event_container)
        var title: TextView = view.findViewById(R.id.event_name)
        var counter: TextView = view.findViewById(R.id.counter)
        var progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        var date: TextView = view.findViewById(R.id.date)

        init {
            eventContainer.setOnClickListener {
                // The tag set at bind time maps the clicked view back to its entry.
                val obj = items[it.tag as Int]
                if (requireReadFlag) {
                    it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.f2f4f5))
                }
                listener.eventClicked(obj)

                // The entry is marked only after the callback, so the listener still sees the
                // value from before this click.
                obj.opened = true
            }
        }
    }

    interface BroadcastHistoryCallback {
        fun eventClicked(item: BroadcastHistoryModel)
    }
}
