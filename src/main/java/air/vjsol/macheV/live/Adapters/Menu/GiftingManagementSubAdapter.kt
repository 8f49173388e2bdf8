/*
 * Shows one event's gifts as a header row followed by expandable gift rows, and each gift row
 * nests a GiftingManagementRequestAdapter listing its users. The caller passes the list, event
 * name, date and count through setItems, which stores them and refreshes every row.
 * getItemViewType gives position 0 type 1 (the header), and binding branches on the holder class.
 * Button clicks in a nested user row go through the gift row's ViewHolder to the
 * GiftingManagementSubCallback given at construction.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Menu.GiftingSubModel
import air.vjsol.macheV.live.R

import android.graphics.PointF
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class GiftingManagementSubAdapter(private val listener: GiftingManagementSubAdapter.GiftingManagementSubCallback) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>()  {
    private var items: java.util.ArrayList<GiftingSubModel> = java.util.ArrayList()
    private var name = ""
    private var date = ""
    private var detailNotYetCount: Int = 0

    /**
     * Keeps the passed list itself, not a copy, so the caller's later changes to it appear on the
     * next bind. notifyDataSetChanged rebinds all rows, including the header.
     */
    fun setItems (awards: java.util.ArrayList<GiftingSubModel>, name: String, date: String, detailNotYetCount: Int) {
        this.name = name
        this.date = date
        this.items = awards
        this.detailNotYetCount = detailNotYetCount
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder
        // Type 1 comes from getItemViewType for position 0; any other value, in practice 2, gets
        // the gift row layout.
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_gifting_management_header, parent, false)
            viewHolder = ViewHolderHeader(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_gifting_management_sub, parent, false)
            viewHolder = ViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            // Gift rows read items at the same index as their adapter position. getItemCount is
            // items.size, so an empty list gives no rows at all, not even the header.
            val item = this.items[position]

            val imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(item.image))
                    .setResizeOptions(com.facebook.imagepipeline.common.ResizeOptions(200, 200))
                    .setCacheChoice(com.facebook.imagepipeline.request.ImageRequest.CacheChoice.DEFAULT)
                    .build()
            // Passing the old controller lets Fresco reuse it when a recycled holder is rebound.
            // The request's resize options scale the decoded image toward 200 by 200 pixels.
            val controller = Fresco.newDraweeControllerBuilder().setOldController(viewHolder.giftImage.controller)
                    .setImageRequest(imageRequest).build()
            // Focus point (1, 0) is the image's top-right corner, so that corner stays in view
            // when the drawee crops around its focus point.
            viewHolder.giftImage.hierarchy.actualImageFocusPoint = PointF(1f, 0f)
            viewHolder.giftImage.controller = controller

            // The nested adapter is created in the holder's init, so the ?. only satisfies the
            // nullable type. Each bind replaces the nested list with this gift's users.
            viewHolder.requestAdapter?.setItems(item.userList)
            viewHolder.giftName.text = item.giftname
            // Only the final row shows the bottom divider. For example, with five items position 4
            // shows it and positions 1 to 3 hide it. Both branches are needed because holders are
            // recycled.
            if (position == itemCount - 1) {
                viewHolder.bottomLine.visibility = View.VISIBLE
            } else {
                viewHolder.bottomLine.visibility = View.GONE
            }
        } else if (viewHolder is ViewHolderHeader) {
            viewHolder.eventName.text = name
            viewHolder.date.text = date
            viewHolder.count.text = detailNotYetCount.toString()
            // A count of zero or less hides the reminder; for example, a count of 3 shows "3" and
            // makes the reminder visible.
            if (detailNotYetCount <= 0) {
                viewHolder.reminder.visibility = View.GONE
            } else {
                viewHolder.reminder.visibility = View.VISIBLE

            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // The first row is the header; all others are gift rows.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            1
        } else {
            2
        }
    }

    inner class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view),
            GiftingManagementRequestAdapter.GiftingManagementRequestAdapterCallback {
        val giftImage = view.findViewById(R.id.gift_image) as SimpleDraweeView
        val recycler = view.findViewById(R.id.recycler) as RecyclerViewEmptySupport
        val giftName = view.findViewById(R.id.gift_name) as TextView
        val bottomLine = view.findViewById(R.id.bottom_line) as View
        private val giftContainer = view.findViewById(R.id.gift_container) as View
        val arrow = view.findViewById(R.id.arrow) as View
        var requestAdapter: GiftingManagementRequestAdapter? = null

        init {
            requestAdapter = GiftingManagementRequestAdapter(this)
            recycler.adapter = requestAdapter

            // Tapping the gift area toggles the nested list, turning the arrow to -180 degrees
            // when it opens and back to 0 when it closes. This open state lives only in the view's
            // visibility, and onBindViewHolder does not reset it.
            giftContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (recycler.visibility == View.VISIBLE) {
                        arrow.animate().rotation(0f).start()
                        recycler.visibility = View.GONE
                    } else {
                        arrow.animate().rotation(-180f).start()
                        recycler.visibility = View.VISIBLE
                    }
                }
            })
        }

        override fun buttonClicked(item: GiftingSubModel.User) {
            listener.buttonClicked(item)
        }
    }

    interface GiftingManagementSubCallback {
        fun buttonClicked(item: GiftingSubModel.User)
    }
    /**
     * Filled from name, date and detailNotYetCount rather than from items.
     */
    private inner class ViewHolderHeader(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val eventName = view.findViewById(R.id.event_name) as TextView
        val date = view.findViewById(R.id.date) as TextView
        val count = view.findViewById(R.id.count) as TextView
        val reminder = view.findViewById(R.id.reminder) as View
    }
}
