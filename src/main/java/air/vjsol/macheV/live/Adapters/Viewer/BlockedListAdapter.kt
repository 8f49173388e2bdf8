/*
 * Shows BlockListModel entries in a RecyclerView, each with a Fresco-loaded image and a name, and
 * reports row taps to a BlockListCallbacks listener. setList either shows the given list as is, or
 * stores it as the full list and shows only entries whose maleMemberId has no match in
 * ChatAdapter.blocks. removeChats re-runs that filter on the stored full list, while unblockUser
 * drops entries from the shown list only. Every change calls notifyDataSetChanged, so all rows are
 * rebound. Binding writes each row's position into its container tag, and the click handler reads
 * it back.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class BlockedListAdapter
(var listener: BlockListCallbacks?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Full list used for filtering; it is only replaced when setList is called with shouldFilter
    // true.
    private var all = ArrayList<BlockListModel>()
    var items = ArrayList<BlockListModel>()
    // Without filtering, items becomes the caller's list object and all keeps its old content, so
    // setList(A, true), then setList(B), then removeChats() shows filtered A again.
    fun setList(list: ArrayList<BlockListModel>, shouldFilter: Boolean = false) {
        if (shouldFilter) {
            this.all = list
            this.items = getFilteredItems()
        } else {
            this.items = list
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun unblockUser(maleMemberId: String) {
        // Removes every entry with this id, duplicates included; all keeps them.
        items.removeAll { x -> x.maleMemberId == maleMemberId }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_block_list, viewGroup, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val llBlockList = view.findViewById<LinearLayout>(R.id.ll_block_container)
        val blockImage = view.findViewById<SimpleDraweeView>(R.id.sdv_user_image)
        val blockName = view.findViewById<TextView>(R.id.tv_user_name)

        init {
            // The listener is read at click time, so it can be set or cleared after rows exist.
            llBlockList.setOnClickListener {
                listener?.let {
                    // The bound position is stored in the container's tag
                    val position = llBlockList.tag as Int
                    it.itemClicked(items[position])
                }
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val model = items[position]
            // Must be written on every bind, since recycled rows would otherwise report the
            // position of their previous item.
            viewHolder.llBlockList.tag = position
            if (model.mmImgUrl != "") {
                val imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(UriUtil.parseUriOrNull(model.mmImgUrl))
                        .setResizeOptions(ResizeOptions(200, 200))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build()
                val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                        .setOldController(viewHolder.blockImage.controller)
                        .setImageRequest(imageRequest)
                        .build()
                viewHolder.blockImage.controller = controller

            } else {
                // The cast selects the String overload of setImageURI, and null clears any image
                // left from a recycled row.
                viewHolder.blockImage.setImageURI(null as String?)
            }
            viewHolder.blockName.text = model.mmName
        }

    }

    fun removeChats() {
        items = getFilteredItems()
        notifyDataSetChanged()
    }

    private fun isBlocked(id: String): Boolean {
        // True when any entry of ChatAdapter.blocks has the same maleMemberId.
        return ChatAdapter.blocks.any { x -> x.maleMemberId == id }
    }

    interface BlockListCallbacks {
        fun itemClicked(model: BlockListModel)
    }

    // Builds a new ArrayList, so later removals from items leave all untouched.
    private fun getFilteredItems() = ArrayList(all.filter { x -> !isBlocked(x.maleMemberId) })
}
