/*
 * Drives a RecyclerView of broadcast history rows that all use the same layout, with binding
 * choosing the visible parts by position and item flags. Row 0 shows only the new-items header.
 * The row flagged isFirstCompleted opens the old-items section. The row at index notYetCount shows
 * the not-yet count, and the last row shows either a total or a paging spinner. setItems loads the
 * first page and addItems appends later pages into the same list, while clicks reach the callback
 * through the position stored in each row's tag.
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

/**
 * When requireReadFlag is true, opened rows are painted f2f4f5 both on click and on every later
 * bind; otherwise every row is painted white.
 */
class GiftingManagementAdapter constructor(private val listener: GiftingManagementCallback, private val requireReadFlag: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface GiftingManagementCallback {
        fun eventClicked(item:BroadcastHistoryModel)
    }

    /**
     * Held by reference: setItems stores the caller's list and addItems appends into it, so the
     * caller's list grows too.
     */
    private var items: ArrayList<BroadcastHistoryModel> = ArrayList()
    private var hasReachedEnd = false
    /**
     * hasNotYet and notYetCount are set only by setItems; addItems leaves them alone, so the
     * not-yet counter stays on the same index across pages.
     */
    private var hasNotYet = false
    /**
     * Written while the isFirstCompleted row is bound and read while the last row is bound, so its
     * value depends on which rows RecyclerView has bound so far.
     */
    private var hasOld = false
    private var notYetCount = 0

    fun setItems(list: ArrayList<BroadcastHistoryModel>, end:Boolean, hasNotYet:Boolean, notYetCount:Int) {
        this.items = list
        this.hasReachedEnd = end
        this.hasNotYet = hasNotYet
        this.notYetCount = notYetCount
        notifyDataSetChanged()
    }

    fun addItems(list: ArrayList<BroadcastHistoryModel>, end: Boolean){
        // The old last row is rebound so its progress bar goes, and the new rows are inserted after
        // it.
        val pos = this.items.size-1
        this.items.addAll(list)
        this.hasReachedEnd = end
        if (list.isEmpty()) {
            notifyDataSetChanged()
        } else {
            notifyItemChanged(pos)
            notifyItemRangeInserted(pos + 1, list.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_broadcast_history, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        var newTitle : View = itemView.findViewById(R.id.new_items_header)
        var noNewItems : View = itemView.findViewById(R.id.no_new_items)
        var oldTitle : View = itemView.findViewById(R.id.old_items_header)
        var noOldItems : View = itemView.findViewById(R.id.no_old_items)
        var counterContainer : View = itemView.findViewById(R.id.counter_container)
        var eventContainer : View = itemView.findViewById(R.id.event_container)
        var title : TextView = itemView.findViewById(R.id.event_name)
        var counter : TextView = itemView.findViewById(R.id.counter)
        var progressBar : ProgressBar = itemView.findViewById(R.id.progress_bar)
        var date : TextView = itemView.findViewById(R.id.date)
        var badge : TextView = itemView.findViewById(R.id.badge)
        var line : View = itemView.findViewById(R.id.line)
        init {
            eventContainer.setOnClickListener {
                // The tag is the position written in onBindViewHolder, so it indexes the item this
                // holder currently shows.
                val item = items[it.tag as Int]
                if (requireReadFlag) {
                    it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.f2f4f5))
                }
                listener.eventClicked(item)
                // Set after the callback, so the listener still sees the item's earlier opened
                // value.
                item.opened = true
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder){
            val item = items[position]
            // Holders are recycled and the last-row branch may hide the line and show the
            // no-old-items notice, so both are reset on every bind.
            holder.line.visibility = View.VISIBLE
            holder.noOldItems.visibility = View.GONE
            // Row 0 never shows its event; when hasNotYet is false it shows the no-new-items
            // notice under the header instead.
            if (position == 0) {
                holder.newTitle.visibility = View.VISIBLE
                val visibility = if (hasNotYet) View.GONE else View.VISIBLE
                holder.noNewItems.visibility = visibility
                holder.eventContainer.visibility = View.GONE
            } else {
                holder.newTitle.visibility = View.GONE
                holder.noNewItems.visibility = View.GONE
                holder.eventContainer.visibility = View.VISIBLE
            }

            // The isFirstCompleted row shows the old-items header, and if that item is not itself
            // completed the row is header-only with its event hidden.
            if (item.isFirstCompleted){
                holder.oldTitle.visibility = View.VISIBLE
                if (!item.isCompleted){
                    holder.eventContainer.visibility = View.GONE
                }
                hasOld = item.isCompleted
            } else {
                holder.oldTitle.visibility = View.GONE
            }

            // Only incomplete items show a badge, filled from badgeCount.
            if (!item.isCompleted){
                holder.badge.visibility = View.VISIBLE
                holder.badge.text = item.badgeCount
            } else {
                holder.badge.visibility = View.GONE
            }

            holder.eventContainer.tag = position
            val bgColor = if (item.opened && requireReadFlag) R.color.f2f4f5 else R.color.white
            holder.eventContainer.setBackgroundColor(ContextCompat.getColor(holder.eventContainer.context, bgColor))

            // counter container
            if (position == itemCount-1){
                if (hasReachedEnd) {
                    // The total leaves out the header row and the not-yet rows: with 10 rows and
                    // notYetCount 3 it shows 10 - (3 + 1) = 6.
                    holder.counter.text = "全" + (itemCount - (notYetCount + 1)).toString() + "件"
                    holder.counter.visibility = View.VISIBLE
                    holder.progressBar.visibility = View.GONE
                } else {
                    // Until the last page has arrived, the last row shows a spinner in place of
                    // the total.
                    holder.progressBar.visibility = View.VISIBLE
                    holder.counter.visibility = View.GONE
                }
                holder.counterContainer.visibility = View.VISIBLE
                // An incomplete last row with no completed item bound yet hides the counter and
                // divider and shows the no-old-items notice.
                if (!item.isCompleted && !hasOld){
                    holder.noOldItems.visibility = View.VISIBLE
                    holder.counterContainer.visibility = View.GONE
                    holder.line.visibility = View.GONE
                }
            } else {
                holder.counterContainer.visibility = View.GONE
            }
            // End position counter container

            if (position == notYetCount && hasNotYet){
                holder.counter.text = "全" + notYetCount.toString() + "件"
                holder.counter.visibility = View.VISIBLE
                holder.progressBar.visibility = View.GONE
                holder.counterContainer.visibility = View.VISIBLE
            }

            holder.title.text = item.name
            holder.date.text = item.date
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
