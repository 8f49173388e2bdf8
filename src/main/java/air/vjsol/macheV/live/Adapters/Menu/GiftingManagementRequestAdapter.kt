/*
 * Shows one row per user with a resized avatar, the user's name, a nested list of that user's
 * request texts and a status button. setItems replaces the list. Each bind loads the image through
 * Fresco, feeds item.requests into the holder's own nested adapter and styles the button from the
 * status string. Button taps reach the callback only for the statuses not_yet and redo, looked up
 * by the position stored in the button's tag.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Menu.GiftingSubModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GiftingManagementRequestAdapter constructor(private val listener: GiftingManagementRequestAdapterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the tapped user; the adapter does not change the item's status itself.
     */
    interface GiftingManagementRequestAdapterCallback {
        fun buttonClicked(item: GiftingSubModel.User)
    }

    private var items = ArrayList<GiftingSubModel.User>()

    fun setItems(awards: ArrayList<GiftingSubModel.User>) {
        this.items = awards
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_gifting_management_request, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val userImage : SimpleDraweeView = itemView.findViewById(R.id.user_image)
        val userName : TextView = itemView.findViewById(R.id.user_name)
        val button : TextView = itemView.findViewById(R.id.button)
        private val recycler:RecyclerViewEmptySupport = itemView.findViewById(R.id.request_text_recycler)
        /**
         * Created once per holder in init and reused, each bind swapping in the bound user's
         * requests through setItems.
         */
        var requestAdapter:GiftingManagementRequestTextAdapter? = null

        init {
            requestAdapter =  GiftingManagementRequestTextAdapter()
            recycler.adapter = requestAdapter
            button.setOnClickListener {
                val item = items[it.tag as Int]
                // The tag holds the bound position; done and checking rows show a label but ignore
                // taps.
                if (item.status == "not_yet" || item.status == "redo") {
                    listener.buttonClicked(item)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder){
            val item = items[position]

            holder.button.tag = position

            // fresco with proper resize
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(item.image))
                    .setResizeOptions(ResizeOptions(200,200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            // Passing the holder's old controller lets Fresco reuse it when the holder is
            // recycled, rather than building a fresh one on every bind.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.userImage.controller)
                    .setImageRequest(imageRequest)
                    .build()
            holder.userImage.controller = controller

            holder.userName.text = item.name

            holder.requestAdapter?.setItems(item.requests)

            // The text starts empty, so a status outside the four cases leaves the button blank;
            // each case sets background and text colour every time because holders are recycled.
            var text = ""
            when (item.status) {
                "not_yet" -> {
                    holder.button.background = ContextCompat.getDrawable(holder.button.context, R.drawable.rounded_corner_pink)
                    holder.button.setTextColor(ContextCompat.getColor(holder.button.context, R.color.white))
                    text = "未対応"
                }
                "done" -> {
                    holder.button.background = null
                    holder.button.setTextColor(ContextCompat.getColor(holder.button.context, R.color.mv9aabaf))
                    text = "済"
                }
                "redo" -> {
                    holder.button.background = ContextCompat.getDrawable(holder.button.context, R.drawable.rounded_border_pink)
                    holder.button.setTextColor(ContextCompat.getColor(holder.button.context, R.color.eb008c))
                    text = "再対応"
                }
                "checking" -> {
                    holder.button.background = null
                    holder.button.setTextColor(ContextCompat.getColor(holder.button.context, R.color.eb008c))
                    text = "確認中"
                }
            }

            holder.button.text = text

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
