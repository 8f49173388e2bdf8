/*
 * Shows gallery images with pending and denied overlays and reports taps by position to a
 * GalleryListener. setList replaces the backing list and refreshes every row, and getList returns
 * that same list. onBindViewHolder stores each row's position in its container's tag, so the click
 * handler set once in the holder's init can read it.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class TalentEditProfileGalleryAdapter(var listener: GalleryListener) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    private var items: java.util.ArrayList<air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel.Gallery> = java.util.ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Stores the caller's list itself, so getList returns the same instance, and edits made
     * through either reference change what the next bind shows.
     */
    fun setList(list: java.util.ArrayList<air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel.Gallery>) {
        this.items = list
        notifyDataSetChanged()
    }

    fun getList(): java.util.ArrayList<air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel.Gallery> {
        return items
    }

    override fun onCreateViewHolder(viewGroup: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_talent_edit_gallery, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            // Written on every bind because holders are recycled; the click handler reads this tag
            // instead of asking the holder for its position.
            viewHolder.imageContainer.tag = position
            val item = items[position]
            val imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(item.imageUrl))
                    .setResizeOptions(com.facebook.imagepipeline.common.ResizeOptions(200, 200))
                    .setCacheChoice(com.facebook.imagepipeline.request.ImageRequest.CacheChoice.DEFAULT)
                    .build()
            val controller = Fresco.newDraweeControllerBuilder().setOldController(viewHolder.galleryImage.controller)
                    .setImageRequest(imageRequest).build()
            // All overlays are hidden first, so a recycled holder drops the flags of its earlier
            // item; each flag then turns on only its own overlay.
            viewHolder.pendingBg.visibility = View.GONE
            viewHolder.pending.visibility = View.GONE
            viewHolder.denied.visibility = View.GONE
            if (item.isPending) {
                viewHolder.pendingBg.visibility = View.VISIBLE
                viewHolder.pending.visibility = View.VISIBLE
            }
            // Checked separately from isPending, so an item that is both pending and denied shows
            // the pending background, the pending text and the denied mark together.
            if (item.isDenied) {
                viewHolder.denied.visibility = View.VISIBLE
            }
            viewHolder.galleryImage.controller = controller
        }
    }

    inner class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val imageContainer = view.findViewById(R.id.image_container) as android.widget.LinearLayout
        val galleryImage = view.findViewById(R.id.gallery_image) as SimpleDraweeView
        val pendingBg = view.findViewById(R.id.pending_background) as View
        val pending = view.findViewById(R.id.pending_text) as View
        val denied = view.findViewById(R.id.denied_x) as View

        /**
         * The listener property is read at click time, so assigning a new listener later takes
         * effect without rebinding.
         */
        init {
            imageContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The bound position is stored as the container's tag.
                    val pos = imageContainer.getTag() as Int
                    listener.itemClicked(pos)
                }
            })
        }
    }

    /**
     * itemClicked receives the adapter position stored in the tag at bind time, for example 2 for
     * the third image.
     */
    interface GalleryListener {
        fun itemClicked(tag: Int)
    }
}
