/*
 * Binds a list of gifting log entries to RecyclerView rows. Each row shows the gift's image,
 * loaded through Fresco, along with the sender, gift name, count and time. setList replaces the
 * whole backing list and triggers a full rebind. onCreateViewHolder inflates one row layout, and
 * onBindViewHolder fills that ViewHolder's cached views for the entry at the given position.
 */
package air.vjsol.macheV.live.Adapters

import air.vjsol.macheV.live.Model.RoomCommon.GiftingLogsModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GiftingLogsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<GiftingLogsModel> = ArrayList()

    /**
     * Keeps the caller's list itself as the backing store, not a copy. Later changes the caller
     * makes to it reach the screen only after another notify call.
     */
    fun setList(list: ArrayList<GiftingLogsModel>) {
        this.items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_gifting_logs, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val gifts = items[position]

        if (viewHolder is ViewHolder) {
            // ResizeOptions(200, 200) has the pipeline decode the image at about that size rather
            // than full resolution, which keeps memory low for row thumbnails.
            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                    UriUtil.parseUriOrNull(gifts.giftImgUrl))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            // Passing the view's current controller lets Fresco reuse it when a recycled row is
            // rebound, instead of building a fresh one each time.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.giftImage.controller).setImageRequest(request).build()
            viewHolder.giftImage.controller = controller

            viewHolder.senderName.text = gifts.name
            viewHolder.giftName.text = gifts.giftName
            viewHolder.giftCount.text = gifts.giftCount
            viewHolder.timeStamp.text = gifts.time
        }
    }

    /**
     * Every child view is looked up once when the row is created, so binding never repeats
     * findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val giftImage: SimpleDraweeView = itemView.findViewById(R.id.gift_image)
        val senderName: TextView = itemView.findViewById(R.id.sender_name)
        val giftName: TextView = itemView.findViewById(R.id.gift_name)
        val giftCount: TextView = itemView.findViewById(R.id.gift_count)
        val timeStamp: TextView = itemView.findViewById(R.id.time_stamp)
    }
}
