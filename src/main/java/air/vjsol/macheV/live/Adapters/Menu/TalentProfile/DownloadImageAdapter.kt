/*
 * Shows image entries with selection icons and, when shouldShowCross is set, a points footer row,
 * all backed by one mutable list of DownloadImage. setList installs the list, reduced to its
 * selected entries in cross mode, and refreshes every row. The count and view-type methods then
 * hide the last entry, or in cross mode show it as the footer row. Binding tags each row's views
 * with its position so the click listeners can find the entry, flip its selection and report to
 * the optional DownloadImageCallback. selectAll, checkIfAllSelected and hasSelected skip entries
 * that are bought or marked as footers.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel.DownloadImage
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

/**
 * shouldLimit caps the visible rows at six; shouldShowCross switches on the filtered list, remove
 * icons and footer row.
 */
class DownloadImageAdapter(private val shouldLimit: Boolean = false, val listener: DownloadImageCallback? = null,
                           val shouldShowCross: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = arrayListOf<DownloadImage>()

    fun setList(list: ArrayList<DownloadImage>) {
        this.items = list

        // In cross mode the given list is replaced by a new list of only its selected entries, so
        // later changes to the caller's list are not seen, and a footer entry stays in the list
        // only if it is itself selected.
        if (shouldShowCross) {
            items = getFilteredItems()
        }
        notifyDataSetChanged()
    }

    /**
     * Sets every selectable entry (not bought, not footer) to b and notifies each changed position
     * one by one, while bought and footer entries keep their state.
     */
    fun selectAll(b: Boolean) {
        for (i in items.indices) {
            val item = items[i]

            if (!item.isBought && !item.isFooter) {
                item.setIsSelected(b)
                notifyItemChanged(i)
            }
        }
    }

    /**
     * True only when at least one selectable entry exists and all of them are selected; purchased
     * stays true when every entry is bought or a footer, so an empty or fully bought list yields
     * false.
     */
    fun checkIfAllSelected(): Boolean {
        var allSelected = true
        var purchased = true
        for (tempItem in items) {
            if (!tempItem.isBought && !tempItem.isFooter) {
                purchased = false
            }
            if (!tempItem.isSelected && !tempItem.isBought && !tempItem.isFooter) {
                allSelected = false
            }
        }

        return if (allSelected && !purchased) {
            allSelected
        } else {
            false
        }
    }

    /**
     * Stops at the first selectable entry that is selected.
     */
    fun hasSelected(): Boolean {
        var hasSelected = false

        for (tempItem in items) {
            if (tempItem.isSelected && !tempItem.isBought && !tempItem.isFooter) {
                hasSelected = true
                break
            }
        }
        return hasSelected
    }

    /**
     * Same condition as hasSelected, checked through an index loop.
     */
    fun hasSelectedTrueSize(): Boolean {
        var hasSelected = false

        for (i in 0 until items.size) {

            val tempItem = items[i]

            if (tempItem.isSelected && !tempItem.isBought && !tempItem.isFooter) {

                hasSelected = true
                break
            }
        }
        return hasSelected
    }

    /**
     * Normally the last entry is hidden, so 10 entries give 9 rows, or 6 with shouldLimit; in
     * cross mode every entry counts and the last becomes the footer row. Zero entries give zero
     * rows either way.
     */
    override fun getItemCount(): Int {
        return if (shouldLimit && items.size - 1 > 6) {
            6
        } else {
            if (!shouldShowCross) (items.size - 1).coerceAtLeast(0) else items.size
        }
    }

    /**
     * Type 2 marks the last position as the footer only in cross mode; every other row keeps the
     * default type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (shouldShowCross && position == items.size - 1) {
            2
        } else super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != 2) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_download_image, parent, false)
            return ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_download_image_footer, parent, false)
            return ViewHolderFooter(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ViewHolder) {

            // The click listeners in ViewHolder read these tags back, so they are reset on every
            // bind because holders are recycled across positions.
            holder.check.tag = position

            holder.container.tag = position

            val item = items[position]

            val uri = UriUtil.parseUriOrNull(item.imageUrl)

            // Thumbnails are decoded at 100x100 into the small-image cache.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(ResizeOptions(100, 100))
                    .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                    .build()

            // Passing the old controller lets Fresco reuse it for the recycled view.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.image.controller)
                    .setImageRequest(imageRequest)
                    .build() as AbstractDraweeController

            holder.image.controller = controller

            holder.newIndicator.visibility = if (item.isNew) View.VISIBLE else View.GONE
            holder.check.visibility = if (item.isBought) View.GONE else View.VISIBLE
            if (item.isBought) {
                holder.purchasedIndicator.visibility = View.VISIBLE
                holder.buyDate.text = item.buyDate
            } else {
                holder.purchasedIndicator.visibility = View.GONE
            }
            toggle(holder.check, item.isSelected)
        } else if (holder is ViewHolderFooter) {
            // The total is 1000pt per entry excluding the last; with 4 entries it is 3000pt, so
            // 5000pt remaining shows a difference of 2000pt and 2000pt remaining shows -1000pt.
            val total = ((items.size - 1) * 1000).toString() + "pt"
            val points = MainApplication.preferencesManager.pointRemain.toString() + "pt"
            val difference = (MainApplication.preferencesManager.pointRemain - (items.size - 1) * 1000).toString() + "pt"

            val holderFooter = holder as ViewHolderFooter
            holderFooter.total.text = total
            holderFooter.points.text = points
            holderFooter.difference.text = difference
        }
    }


    /**
     * Selected shows the remove icon in cross mode or the checked icon otherwise; unselected shows
     * the empty circle.
     */
    fun toggle(view: ImageButton, tag: Boolean) {
        if (tag) {
            if (shouldShowCross) {
                view.setImageResource(R.drawable.vector_remove)
            } else view.setImageResource(R.drawable.vector_checked)
        } else {
            view.setImageResource(R.drawable.vector_cicle)
        }
    }

    /**
     * Keeps the original order and checks only isSelected, so selected bought or footer entries
     * are kept too.
     */
    private fun getFilteredItems(): ArrayList<DownloadImage> {
        val list = ArrayList<DownloadImage>()
        for (i in items) {
            if (i.isSelected) {
                list.add(i)
            }
        }

        return list
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: ImageButton = view.findViewById(R.id.check_circle)
        val image: SimpleDraweeView = view.findViewById(R.id.image)
        val newIndicator: View = view.findViewById(R.id.new_indicator)
        val purchasedIndicator: View = view.findViewById(R.id.purchased_indicator)
        val buyDate: TextView = view.findViewById(R.id.purchase_date)
        val container: View = view.findViewById(R.id.image_container)

        init {

            // Flips the entry's selection; in cross mode a deselection re-runs setList on the
            // current list, which drops the entry and rebinds all rows, while any other change
            // only swaps this icon. The listener then receives the new state.
            check.setOnClickListener {
                val position = it.tag.toString().toInt()
                val downloadImage = this@DownloadImageAdapter.items[position]
                val tag = !downloadImage.isSelected

                downloadImage.setIsSelected(tag)
                if (shouldShowCross && !tag) {
                    setList(items)
                } else {
                    toggle(check, tag)
                }

                listener?.itemSelected(tag)
            }

            // Forwards the tapped position and bought flag without changing the selection.
            container.setOnClickListener {
                val position = it.tag.toString().toInt()
                val item = (this@DownloadImageAdapter.items[position])
                listener?.itemClicked(position, item.isBought)
            }

        }

    }

    inner class ViewHolderFooter(view: View) : RecyclerView.ViewHolder(view) {
        val total: TextView = view.findViewById(R.id.total)
        val points: TextView = view.findViewById(R.id.points)
        val difference: TextView = view.findViewById(R.id.difference)
    }

    /**
     * itemClicked reports a tap on an image with its position and bought flag; itemSelected
     * reports the new selection state after a toggle.
     */
    interface DownloadImageCallback {
        fun itemClicked(position: Int, bought: Boolean)

        fun itemSelected(b: Boolean)
    }


}
